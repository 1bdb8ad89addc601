/*
 * Pins down how EException renders itself. toString gives the short message alone when there is
 * one, and otherwise the usual class-name-colon-message form. An empty short message counts as
 * none, and getMessage always returns the long message.
 */
package com.selsatec.epc.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EExceptionTest {

    @Test
    public void showsTheShortMessageWhenItHasOne() {
        EException e = new EException("short", "long", new RuntimeException());
        assertEquals("short", e.toString());
        assertEquals("long", e.getMessage());
        assertEquals(EException.class.getName() + ": long", new EException("long").toString());
        assertEquals(EException.class.getName() + ": long", new EException("", "long").toString());
    }
}
