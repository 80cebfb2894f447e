package com.belnovik.spring.web.actor;

import akka.actor.ActorSystem;
import akka.actor.Status;
import akka.testkit.TestProbe;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.RequestEntity;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

public class RetryFutureTest {

    private static final ActorSystem SYSTEM = ActorSystem.create("retry");
    private static final REST.RestQuery QUERY =
            new REST.RestQuery(new RequestEntity<>(HttpMethod.GET, URI.create("http://127.0.0.1:9/")), String.class);

    @AfterClass
    public static void stop() {
        SYSTEM.terminate();
    }

    @Test
    public void asksAgainOnlyAfterATimeoutUntilTheAttemptsRunOut() throws Exception {
        TestProbe agent = new TestProbe(SYSTEM);
        Future<Object> future = REST.RetryFuture.create(agent.ref(), QUERY, 2, SYSTEM, 100);
        agent.expectMsg(QUERY);
        agent.expectMsg(QUERY);
        assertSame(QUERY, ((REST.RetryTimeoutException) failure(future)).message);
        agent.expectNoMessage(scala.concurrent.duration.FiniteDuration.create(200, TimeUnit.MILLISECONDS));

        future = REST.RetryFuture.create(agent.ref(), QUERY, -1, SYSTEM, 100);
        agent.expectMsg(QUERY);
        REST.RestException refused = new REST.RestException(QUERY, new IllegalStateException("403"));
        agent.reply(new Status.Failure(refused));
        assertSame(refused, failure(future));
        agent.expectNoMessage(scala.concurrent.duration.FiniteDuration.create(200, TimeUnit.MILLISECONDS));

        future = REST.RetryFuture.create(agent.ref(), QUERY, 3, SYSTEM, 100);
        agent.expectMsg(QUERY);
        agent.expectMsg(QUERY);
        agent.reply("answer");
        assertEquals("answer", Await.result(future, Duration.create(1, TimeUnit.SECONDS)));
    }

    private static Throwable failure(Future<Object> future) throws Exception {
        try {
            Await.result(future, Duration.create(1, TimeUnit.SECONDS));
        } catch (REST.RestException | REST.RetryTimeoutException e) {
            return e;
        }
        fail("The future succeeded.");
        return null;
    }
}
