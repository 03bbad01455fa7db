/*
 * Blocking first-in, first-out buffer: producers call enqueue, a consumer blocks in dequeue until
 * an item arrives, and terminate wakes all waiters so that dequeue returns null.
 */
package kr.co.dormerex.greenframe.esb;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Queue
{
  private static Log logger = LogFactory.getLog(Queue.class);

  private boolean run = true;
  private int maxSize = Integer.MAX_VALUE - 1;

  private List list = new ArrayList();

  public void setMaxSize(int max)
  {
    this.maxSize = max;
  }

  public int getMaxSize()
  {
    return this.maxSize;
  }

  public synchronized void terminate() {
    this.run = false;
    notifyAll();
    clear();
  }

  /**
   * Null items are dropped. When the list already holds maxSize items, the new item is discarded
   * and every buffered item is cleared. Example: with maxSize 2 and two items queued, a third
   * enqueue leaves the queue empty.
   */
  public synchronized void enqueue(Object o) {
    if (o == null) return;
    if (this.list.size() < this.maxSize)
      this.list.add(o);
    else {
      logger.fatal("Queue Size is " + this.list.size() + ". Queue was cleared.");
      clear();
    }
    notifyAll();
  }

  public synchronized Object dequeue() {
    while ((empty()) && (this.run)) {
      try
      {
        wait();
      }
      catch (InterruptedException e)
      {
      }
    }
    return empty() ? null : this.list.remove(0);
  }

  public synchronized void clear() {
    this.list.clear();
  }

  public boolean empty() {
    return this.list.isEmpty();
  }

  public int size() {
    return this.list.size();
  }
}
