package com.hpplay.sdk.source.service;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LelinkServicePoolTest {
    @Test
    public void smoke() {
        LelinkServicePool.init(RuntimeEnvironment.getApplication());
        assertEquals(0, LelinkServicePool.getInstance().getServices().size());
    }
}
