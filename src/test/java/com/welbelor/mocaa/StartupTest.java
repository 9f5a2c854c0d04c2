package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class StartupTest extends SdkTestBase {

    @Test
    public void guardedCallsAnswer100109BeforeInitialize() {
        AtomicReference<MocaaApiResult> result = new AtomicReference<>();
        MocaaSDK.registDevice(activity, result::set);
        assertEquals(100109, result.get().getResultCode());
    }

    @Test
    public void initializeWithoutClientIdAnswersAnError() {
        Bundle config = config();
        config.remove("CLIENT_ID");
        MocaaResult result = initialize(config);
        assertFalse(result.isSuccess());
    }

    @Test
    public void initializeReachesTheServer() {
        MocaaResult result = initialize(config());
        assertTrue(result.isSuccess());
    }
}
