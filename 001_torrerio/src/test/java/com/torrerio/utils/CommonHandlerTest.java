/*
 * Checks that CommonHandler.DelegatorWithOneArg passes a single handle call on to every OneArg
 * handler added to it, in the order the handlers were added.
 */
package com.torrerio.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CommonHandlerTest {

    @Test
    public void delegatorRunsItsHandlersInTheOrderAdded() {
        final List<String> calls = new ArrayList<String>();
        CommonHandler.DelegatorWithOneArg<String> delegator = new CommonHandler.DelegatorWithOneArg<String>();
        delegator.add(new CommonHandler.OneArg<String>() {
            @Override
            public void handle(String arg) {
                calls.add("first " + arg);
            }
        });
        delegator.add(new CommonHandler.OneArg<String>() {
            @Override
            public void handle(String arg) {
                calls.add("second " + arg);
            }
        });
        // One call must add both entries, first before second, so the delegator neither drops nor
        // reorders its handlers.
        delegator.handle("x");
        assertEquals(Arrays.asList("first x", "second x"), calls);
    }
}
