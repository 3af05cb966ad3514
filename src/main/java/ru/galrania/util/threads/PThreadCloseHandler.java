/*
 * Callback that ThreadsPool fires, per registered handler, when it removes an idle pool thread.
 */
package ru.galrania.util.threads;

public interface PThreadCloseHandler
{
  /**
   * Called by the exiting thread while the pool's lock is held, so blocking here stalls execute.
   */
  void threadClosed(Thread thread);
}
