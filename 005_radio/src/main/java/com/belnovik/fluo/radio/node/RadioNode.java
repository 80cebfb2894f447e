/*
 * Boots a radio node: building the object creates the Spring context and takes the REST template
 * and actor system from it. startup creates the radio controller, registers this host with the
 * server, and routes dead letters to RadioDeadLetterListener. After the node registers, each radio
 * instance is registered separately and, on success, the controller is told to load it; every
 * failed registration is retried after RETRY_DELAY with no limit.
 */
package com.belnovik.fluo.radio.node;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.DeadLetter;
import akka.actor.Props;

import com.belnovik.fluo.Constants;
import com.belnovik.fluo.radio.actor.RadioController;
import com.belnovik.fluo.radio.manager.RegisterServiceRQ;
import com.belnovik.fluo.radio.manager.ServiceRole;
import com.belnovik.kernel.Bootable;
import com.belnovik.media.Media;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.web.client.AsyncRestTemplate;

import scala.concurrent.duration.FiniteDuration;

public class RadioNode implements Bootable, Media.Storage {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(RadioNode.class);
	
	private static final FiniteDuration RETRY_DELAY = new FiniteDuration(15, TimeUnit.SECONDS);
	private static final String HOSTNAME;
	
	/**
	 * Field order matters: the context must exist before the template and actor system are read
	 * from it.
	 */
	private final ConfigurableApplicationContext context = createApplicationContext();
	private final AsyncRestTemplate template = context.getBean(AsyncRestTemplate.class);
	private final ActorSystem system = context.getBean(ActorSystem.class);
	ActorRef radioController;

	@Override
	public void startup() {
		LOGGER.info("Starting..");

		// The controller is created before registration starts because instance callbacks send
		// Load to it.
		radioController = RadioController.make(system);
		doRegisterNode();
		
		ActorRef listener = system.actorOf(Props.create(RadioDeadLetterListener.class), "deadLetterListener");
		system.eventStream().subscribe(listener, DeadLetter.class);

		LOGGER.info("Startup success.");
	}

	@Override
	public void shutdown() {
		LOGGER.info("Shutting down..");
		
		system.stop(radioController);
		context.close();
		
		LOGGER.info("Shutdown success.");
	}
	
	private void doRegisterNode() {
		// Callbacks run on the async template's threads, not inside an actor.
		registerNode().addCallback(response -> onNodeRegistered(response), this::onRegisterNodeFailure);
	}

	private ListenableFuture<ResponseEntity<String>> registerNode() {
		String regUrl = Constants.SERVER_REGISTRATION_URL + HOSTNAME;
		LOGGER.debug("Node registration URL: [{}].", regUrl);
		
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.add("X-Auth-Token", Constants.TRUSTED_CLIENT_TOKEN);

		HttpEntity<?> entity = new HttpEntity<>(headers);
		return template.exchange(regUrl, HttpMethod.GET, entity, String.class);
	}

	private void onNodeRegistered(ResponseEntity<String> response) {
		LOGGER.info("Node registered. Status code: [{}].", response.getStatusCode().value());

		// Instances are numbered from 1 to RADIO_INSTANCES inclusive, e.g. 2 gives radio-1 and
		// radio-2; each is registered independently, so one failing retries only that one.
		for (int i = 1; i <= Constants.RADIO_INSTANCES; i++) {
			doRegisterInstance("radio-" + i);
		}
	}
	
	private void onRegisterNodeFailure(Throwable t) {
		LOGGER.error("Node registration failed. Will retry later.", t);
		system.scheduler().scheduleOnce(RETRY_DELAY, this::doRegisterNode, system.dispatcher());
	}
	
	private void doRegisterInstance(String instance) {
		registerInstance(instance).addCallback(response -> onInstanceRegistered(instance, response),
				t -> onRegisterInstanceFailure(instance, t));
	}

	private ListenableFuture<ResponseEntity<String>> registerInstance(String instance) {
		String regUrl = Constants.SERVICE_REGISTRATION_URL;
		LOGGER.debug("Register instance [{}] - registration URL: [{}].", instance, regUrl);
		
		RegisterServiceRQ rq = new RegisterServiceRQ();
		// Service name joins host and instance, e.g. host "node1" and "radio-1" give
		// "node1-radio-1", while the reference id is the bare instance name.
		rq.setName(HOSTNAME + "-" + instance);
		rq.setRole(ServiceRole.RADIO);
		// The placeholder is sent literally; nothing here substitutes it.
		rq.setBaseUrl("rtmp://${server.ip}");
		rq.setReferenceId(instance);
		rq.setProjectsLimit(1);
		rq.setReleaseTag("R004");

		HttpEntity<?> entity = new HttpEntity<>(rq);
		return template.postForEntity(regUrl, entity, String.class);
	}
	
	private void onInstanceRegistered(String instance, ResponseEntity<String> response) {
		int status = response.getStatusCode().value();
		LOGGER.debug("Instance [{}] registered. Status code: [{}].", instance, status);
		
		// Sent with no sender, so any reply from the controller goes to dead letters.
		radioController.tell(new Load(instance), null);
	}
	
	private void onRegisterInstanceFailure(String instance, Throwable t) {
		LOGGER.error("Instance [" + instance + "] registration failed. Will retry later.", t);
		system.scheduler().scheduleOnce(RETRY_DELAY, () -> doRegisterInstance(instance), system.dispatcher());
	}

	private static ConfigurableApplicationContext createApplicationContext() {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(
				new String[] { "classpath:nodeContext.xml" }, false);
		context.setId("fluo-radio");
		context.refresh();

		return context;
	}

	static {
		try {
			// Resolved once when the class loads; failing here makes class initialization fail, so
			// no node can be built.
			HOSTNAME = InetAddress.getLocalHost().getHostName();
		} catch (Exception ex) {
			throw new RuntimeException("Could not determine local host name.", ex);
		}
	}
}
