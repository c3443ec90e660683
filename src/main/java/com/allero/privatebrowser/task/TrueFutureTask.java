package com.allero.privatebrowser.task;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A one-shot latch: run() on one thread releases get() on another, with the result true.
 */
public class TrueFutureTask extends FutureTask<Boolean> {

    public TrueFutureTask() {
        super(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
    }
}
