/*
 * Queues ten tasks of 20 ms each on three threads and checks that finishAndShutdown returns only
 * after all ten have counted themselves.
 */
package snap.task;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TaskManagerAsynchronousTest {

  @Test
  public void finishAndShutdownWaitsForEveryTask() {
    AtomicInteger done = new AtomicInteger();
    TaskManagerAsynchronous<Task> manager = new TaskManagerAsynchronous<>(3);
    for (int i = 0; i < 10; i++) {
      manager.addTask(() -> {
        try {
          Thread.sleep(20);
        } catch (InterruptedException e) {
          // An interrupted sleep skips the count, so any task cut short would fail the assertion.
          return;
        }
        done.incrementAndGet();
      });
    }
    manager.finishAndShutdown();
    assertEquals(10, done.get());
  }
}
