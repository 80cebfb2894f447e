/*
 * Checks that a LicenseUtil.Verifier built with a null or an empty key rejects a licence given
 * field by field, and also rejects a StreamActivated wrapping a Level that holds the same stream,
 * both carrying the same signature string.
 */
package com.belnovik.fluo.box.util;

import com.belnovik.fluo.box.manage.FluoBoxManage;

import org.junit.Test;

import static org.junit.Assert.assertFalse;

public class LicenseUtilTest {

    @Test
    public void withNoKeyConfiguredNothingVerifies() throws Exception {
        FluoBoxManage.Licensing.ActivatedStream stream =
                new FluoBoxManage.Licensing.ActivatedStream("licence", "stream", Hardware.MAC_ADDRESS, 0, Long.MAX_VALUE, null);
        FluoBoxManage.Control.Level level = new FluoBoxManage.Control.Level("stream", null, "Box", true, null, null,
                null, stream, null, null, null);
        for (String key : new String[]{null, ""}) {
            LicenseUtil.Verifier verifier = new LicenseUtil.Verifier(key);
            assertFalse(verifier.verify("licence", "Name", "stream", Hardware.MAC_ADDRESS, 0, Long.MAX_VALUE, "c2lnbg=="));
            assertFalse(verifier.verify(new FluoBoxManage.Licensing.StreamActivated("Name", level, "c2lnbg==")));
        }
    }
}
