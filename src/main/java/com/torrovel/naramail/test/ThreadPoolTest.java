/*
 * Times two thread pools on the same load of 100000 requests for one file name. The first phase
 * fills an ObjectThreadPool with five ObjectThreadTest workers and queues the file name as each
 * request. The second uses a ThreadPoolManager of size 5 and queues a new InstanceThreadTest per
 * request. Each phase starts the shared StopWatch, queues everything, calls closeObjectThread or
 * waitForAll(true), then stops the watch and prints it.
 */
package com.torrovel.naramail.test;

import com.torrovel.naramail.pool.thread.ObjectThreadPool;
import com.torrovel.naramail.pool.thread.ThreadPoolManager;
import com.torrovel.util.StopWatch;

/**
 * thread pool test
 */
public class ThreadPoolTest {

    public static void main(String[] args) {
        StopWatch watch = new StopWatch();
        int count = 100000;
        // Fixed Windows-style path that every request receives.
        String filename = "C:\\Temp\\mailtest.txt";

        watch.start();
        /** test 1 : object thread pool **/
        ObjectThreadPool objectPool = new ObjectThreadPool();
        // Each worker is given the pool it is added to.
        objectPool.addObjectThread(new ObjectThreadTest(objectPool));
        objectPool.addObjectThread(new ObjectThreadTest(objectPool));
        objectPool.addObjectThread(new ObjectThreadTest(objectPool));
        objectPool.addObjectThread(new ObjectThreadTest(objectPool));
        objectPool.addObjectThread(new ObjectThreadTest(objectPool));

        for (int i = 0; i < count; i++) {
            objectPool.addRequest(filename);
        }
        try {
            objectPool.closeObjectThread();
        } catch (InterruptedException e) {
        }
        watch.stop();
        System.out.println(watch);

        watch.start();
        /** test 2 : instance thread pool **/
        ThreadPoolManager threadPool = new ThreadPoolManager(5);
        for (int i = 0; i < count; i++) {
            threadPool.addRequest(new InstanceThreadTest(filename));
        }
        try {
            threadPool.waitForAll(true);
        } catch (InterruptedException e) {
        }
        watch.stop();
        System.out.println(watch);
    }

}
