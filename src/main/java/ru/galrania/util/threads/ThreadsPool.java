package ru.galrania.util.threads;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * Runs jobs on up to maxThreads reused threads. Extra jobs wait in a FIFO queue capped by
 * maxPendingJobs. Counters, arrays and the queue are guarded by the pool's monitor.
 */
public class ThreadsPool
{
	public static Category logger = Category.getInstance("util.threads");

	/** Maximum number of threads. If more than this initeger failed to
	 * schedule, error occured in external code
	 */
	protected int maxThreads = 10;

	/** Nuber of preallocated threads */
	protected int minThreads = 5;

	/** Maximum number of idle time in milliseconds */
	protected long maxIdleTime = 600 * 1000; // 10 minutes

	/** Maximum time an idle thread waits for a new job before rechecking its state. */
	protected long maxWaitTime	= 30000L; // 30 second

	/** Block on blocking feature of handling of
	 * maxPendingJobs events
	 */
	protected boolean blockOnMaxPendingJobs = false;

	/** Maximum number of pending jobs. If number exeeds this limit,
	 * ThreadsPool throws runtime exception. This parameter is needed
	 * as a firewall for system messed inside of itself */
	protected int maxPendingJobs = 8192;

	/** Current number of pending jobs in the queue */
	protected int pendingJobsCount = 0;

	/** Current number of threads
	 */
	protected int threadsCount = 0;

	/**
	 * idleThreads[0..idleThreadsCount) are threads parked with no job. Slots past the count may
	 * still hold stale references.
	 */
	protected int idleThreadsCount = 0;

	/** Array holding all allocated threads */
	protected PThread threads[];

	/** Array holding all idle threads */
	protected PThread idleThreads[];

  /**
   * FIFO queue of jobs waiting for a thread. pjobTail is null exactly when pjobHead is.
   */
  protected PendingJob pjobHead = null;
  protected PendingJob pjobTail = null;

	/** True if threads pool is to be shutdowned */
	protected boolean shutdown = false;

	ThreadGroup group;

	protected int PThreadInstances	= 0;

  public ThreadsPool(Properties config)
  {
    this(config, "pool");
  }

	/**
	 * Any key that is missing or fails to parse keeps the field default, e.g. pool.max.threads=abc
	 * leaves 10.
	 */
	public ThreadsPool(Properties config, String prefix)
  {
		try
    {
			maxThreads = Integer.valueOf(config.getProperty(prefix+".max.threads")).intValue();
		}
    catch(Exception ex)
    {
			// no property in configuration or invalid value - leaving default
			logger.debug(prefix+".max.threads config parameter not specified or invalid. Using default: "+maxThreads);
		}

		try
    {
			minThreads = Integer.valueOf(config.getProperty(prefix+".min.threads")).intValue();
		}
    catch(Exception ex)
    {
			// no property in configuration or invalid value - leaving default
			logger.debug(prefix+".min.threads config parameter not specified or invalid. Using default: "+minThreads);
		}

		try
    {
			maxIdleTime = Long.valueOf(config.getProperty(prefix+".max.idle")).longValue();
		}
    catch(Exception ex)
    {
			// no property in configuration or invalid value - leaving default
			logger.debug(prefix+".max.idle config parameter not specified or invalid. Using default: "+maxIdleTime);
		}

		try
    {
			maxWaitTime = Long.valueOf(config.getProperty(prefix+".max.wait")).longValue();
		}
    catch(Exception ex)
    {
			// no property in configuration or invalid value - leaving default
			logger.debug(prefix+".max.wait config parameter not specified or invalid. Using default: "+maxWaitTime);
		}

    String name = config.getProperty(prefix+".group.name");
    if(name == null)
      name = "thrpool";

		try
    {
			maxPendingJobs = Integer.valueOf(config.getProperty(prefix+".max.jobs")).intValue();
		}
    catch(Exception ex)
    {
			// no property in configuration or invalid value - leaving default
			logger.debug(prefix+".max.jobs config parameter not specified or invalid. Using default: "+maxPendingJobs);
		}
    
    // Only true, yes, 1 or sure, in any case, turn blocking on. Anything else keeps non-blocking
    // mode.
    String s = config.getProperty(prefix+".block.mode");
    if( s != null &&
        (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") ||
         s.equalsIgnoreCase("1") || s.equalsIgnoreCase("sure"))
      )
    {
			blockOnMaxPendingJobs = true;
      logger.info(prefix+".block.mode config parameter specified. Using blocking mode.");      
		} 
    else 
    {
      logger.info(prefix+".block.mode config parameter not specified. Using non-blocking mode.");      
    }

    // max.wait, max.jobs and block.mode are already stored in their fields. init takes only the
    // remaining values.
    init(maxThreads, minThreads, maxIdleTime, name);
  }

  /**
   *
   * @param maxThreads Maximum threads instances allowed to be scheduled
   * @param minThreads Minimum number of pre-allocated threads
   */
	public ThreadsPool(int maxThreads, int minThreads)
  {
		init(maxThreads, minThreads, maxIdleTime, "ThreadsPool");
	}

  /**
   *
   * @param maxThreads Maximum threads instances allowed to be scheduled
   * @param minThreads Minimum number of pre-allocated threads
   * @param maxIdleTime maximum number of idle time (in milliseconds)
   */
	public ThreadsPool(int maxThreads, int minThreads, long maxIdleTime)
  {
		init(maxThreads, minThreads, maxIdleTime, "ThreadsPool");
	}

  /**
   *
   * @param maxThreads Maximum threads instances allowed to be scheduled
   * @param minThreads Minimum number of pre-allocated threads
   * @param maxIdleTime maximum number of idle time (in milliseconds)
   * @param name name for Thread Group
   */
	public ThreadsPool(int maxThreads, int minThreads, long maxIdleTime, String name)
  {
		init(maxThreads, minThreads, maxIdleTime, name);
	}

	protected void init(int maxThreads, int minThreads, long maxIdleTime, String name)
  {
		// Array capacity is fixed at maxThreads here. setMaxThreads can only grow it.
		threads	= new PThread[maxThreads];
		idleThreads	= new PThread[maxThreads];
		this.maxThreads	= maxThreads;
		this.minThreads	= minThreads;
		// Keeping at least one means removeIdleThread never drops the last thread.
		if(this.minThreads<=0)
			this.minThreads	= 1;
		this.maxIdleTime	= maxIdleTime;

		group	= new ThreadGroup(name);
		// A daemon group is destroyed automatically once its last thread ends.
		group.setDaemon(true);
	}

	/**
	 * About maxThreads
	 * 1) This is an upper bound on number of allocated threads
	 * 2) If this value is set lower then thread pool's threads capacity, no threads will be created
	 * 3) If this value is set higher then thread pool's threads capacity, instantly the arrays are reallocated
	 *
	 * @param value integer value of maximum threads amount
	 */
	public synchronized void setMaxThreads(int value)
  {
		// Lowering the value keeps the arrays. Threads above the new limit stay until they idle
		// out, and execute creates no new ones meanwhile.
		if(value	> threads.length)
    {
			PThread t[] = new PThread[value];
			System.arraycopy(threads, 0, t, 0, threads.length);
			threads = t;

			t = new PThread[value];
			System.arraycopy(idleThreads, 0, t, 0, idleThreads.length);
			idleThreads = t;
		}
		maxThreads	= value;
	}

  public int getMaxThreads()
  {
		return maxThreads;
	}

	public void setMinThreads(int value)
  {
		if(value	> 0)
			minThreads	= value;
		else
			minThreads	= 1;
	}

  public int getMinThreads()
  {
		return minThreads;
	}

	public void setMaxPendingJobs(int value)
  {
		maxPendingJobs = value;
	}

  public int getMaxPendingJobs()
  {
		return maxPendingJobs;
	}

  public int getThreadsCount()
  {
		return threadsCount;
	}

  public int getIdleThreadsCount()
  {
		return idleThreadsCount;
	}

	public void setMaxIdleTime(long value)
  {
		maxIdleTime = value;
	}

  public long getMaxIdleTime()
  {
		return maxIdleTime;
	}

	public boolean isBlockOnMaxPendingJobs() {
		return blockOnMaxPendingJobs;
	}

	public void setBlockOnMaxPendingJobs(boolean blockOnMaxPendingJobs)
  {
		this.blockOnMaxPendingJobs = blockOnMaxPendingJobs;
	}

	protected synchronized void removeThread(PThread thrd)
  {
		int idx	= 0;
		// Precondition: thrd is in threads[0..threadsCount).
		while(threads[idx] != thrd)
			idx++;
		if(idx	< threadsCount-1)
			System.arraycopy(threads, idx+1, threads, idx, threadsCount-idx-1);
		threadsCount--;

		idx = 0;
		while(idleThreads[idx] != thrd)
			idx++;
		// A match past idleThreadsCount is a stale slot, so the thread was not idle. It returns
		// without running close handlers.
		if(idx	>= idleThreadsCount)
			return;
		if(idx	< idleThreadsCount-1)
			System.arraycopy(idleThreads, idx+1, idleThreads, idx, idleThreadsCount-idx-1);
		idleThreadsCount--;
		// Close handlers run only for threads removed from the idle list.
		thrd.close();
	}

	/**
	 * Tells thread pool to shutdown: to exit all threads,
	 * and thread pool later to be discarded
	 * Will not be no more scheduling, but all was already
	 * scheduled will be executed
	 */
	public void shutdown()
  {
		PThread toShutdown[];
		synchronized(this) {
			shutdown = true;
			// to avoid thread count represervation problem
			toShutdown = new PThread[threadsCount];
			System.arraycopy(threads, 0, toShutdown, 0, threadsCount);
		}

		// Signalled outside the pool lock. Threads that exit meanwhile call removeThread, which
		// shifts the pool's arrays but not this snapshot.
		for(int i=0;i<toShutdown.length;i++)
			toShutdown[i].shutdown();
	}

	protected synchronized boolean removeIdleThread(PThread thrd)
  {
		// Shrinking stops at minThreads, e.g. with min 5 and 6 threads one idle thread is removed,
		// then further calls refuse. A thread that execute has meanwhile handed a job stays to run it.
		if(threadsCount	> minThreads && thrd.job == null) 
    {
			removeThread(thrd);
			return true;
		} 
    else
			return false;
	}

	class PendingJob
  {
		public PendingJob next = null;

		// just an object used in synchronizing
		public Boolean evSemaphore;

		public PThread thread = null;
		public Runnable job = null;

		public long stm;
		public int warntime = 0;
		public Exception trace;

		/**
		 * Submit time and stack are captured only when debug logging is on.
		 */
		public PendingJob(Runnable job)
    {
			evSemaphore = new Boolean(true);
			if(logger.isDebugEnabled()) {
				stm = System.currentTimeMillis();
				trace = new Exception();
			}
			this.job = job;
		}
	}

	/**
	 * Caller must hold the pool lock. Returns null on an empty queue.
	 */
	protected PendingJob popJob()
  {
		if(pjobHead != null)
    {
			PendingJob pjob = pjobHead;
			pjobHead = pjob.next;
			if(pjobHead == null)
				pjobTail = null;
			pendingJobsCount--;
			return pjob;
		}
		return null;
	}

	/**
	 * Appends at the tail so queued jobs run in submission order. Caller must hold the pool lock.
	 */
	protected void pushJob(PendingJob pjob)
  {
		if(pjobTail != null) {
			pjobTail.next = pjob;
			pjobTail = pjob;
		} else {
			pjobHead = pjob;
			pjobTail = pjob;
		}
		pendingJobsCount++;
	}

	/**
	 * Called by a thread that finished a job. Returns the next queued job so the thread keeps
	 * working, or lists the thread as idle and returns null. notifyAll wakes execute callers
	 * blocked on a full queue.
	 */
	protected synchronized Runnable jobCompleted(PThread thrd)
  {
		if(pjobHead != null) 
    {
			PendingJob pjob = popJob();
			if(blockOnMaxPendingJobs)
				notifyAll();
			return pjob.job;
		} 
    else 
    {
			idleThreads[idleThreadsCount++] = thrd;
			if(blockOnMaxPendingJobs)
				notifyAll();
		}
		return null;
	}

	/**
	 * execute a job in a separate thread
	 */
	public void execute(Runnable job)
  {
		if(shutdown) {
			throw new IllegalStateException("New job requested to execute on shuted down thread pool");
		}
		synchronized(this) {
			for(;;)
      {
				// The most recently idled thread is reused first, letting the others age toward
				// maxIdleTime.
				if(idleThreadsCount	> 0) 
        {
					PThread thrd = idleThreads[--idleThreadsCount];
					thrd.execute(job);
					return;
				}
				if(maxThreads	> threadsCount) 
        {
					// The new thread starts itself with the job already assigned.
					PThread thrd = new PThread(group, group.getName()+":"+(PThreadInstances++), this, job);
					threads[threadsCount++] = thrd;
					return;
				}
				// Reached only when all maxThreads threads are busy.
				if(pendingJobsCount < maxPendingJobs)
					break;
				if(!blockOnMaxPendingJobs) {
					logger.error("Max pending jobs counter ("+maxPendingJobs+") reached");
					dumpStats();
					throw new RuntimeException("Max pending jobs counter ("+maxPendingJobs+") reached. Couldn't process your request.");
				}
				// blocking mode: wait for a free thread or queue slot and retry
				try {
					// Timed wait re-checks every second even without a notify. jobCompleted
					// notifies on each finished job.
					wait(1000);
				} catch(InterruptedException e) {
					logger.warn("Wait for maxPendingJob interrupted", e);
					Thread.currentThread().interrupt();
					throw new RuntimeException("Wait for maxPendingJob interrupted. Couldn't process your request.", e);
				}
			}
			PendingJob pjob = new PendingJob(job);
			pushJob(pjob);
		}
	}

	public synchronized void dumpStats(PrintWriter pw)
  {
		pw.println("\r\n------------Thread Pool stats-------------\r\n");

		pw.println("Max/min/cur threads: "+maxThreads+"/"+minThreads+"/"+threadsCount+"\r\n");
		pw.println("Current idle threads: "+idleThreadsCount+"\r\n");
		pw.println("Max idle time: "+maxIdleTime+"(ms) \r\n");

		pw.println("--------Used threads info follows---------\r\n");

		long tm = System.currentTimeMillis();
		for(int i=0;i<threadsCount;i++){
			// startTime 0 means the thread is between jobs.
			if(threads[i].startTime!=0){
				pw.println("!------Thread #"+i+" used "+(tm - threads[i].startTime)
						+"ms ("+( (tm - threads[i].startTime)/1000 )+" seconds)\r\n");
				if(threads[i].trace!=null){
					threads[i].trace.printStackTrace(pw);
				}
			}
		}
		pw.println("--------End of Thread Pool stats----------\r\n");
	}

	public void dumpStats()
  {
		StringWriter sw = new StringWriter(4096);
		PrintWriter pw = new PrintWriter(sw);
		dumpStats(pw);
		pw.close();
		logger.debug(sw.toString());
	}

	/**
	 * Runnable thread used internally in thread pool
	 * managed by that pool
	 */
	class PThread extends Thread
  {
		protected ThreadsPool pool;
		protected Runnable job;
		protected Exception trace;

	        protected long startTime = 0;
	        protected long idleTime = 0;
		protected boolean shutdown = false;
		private List closeHandlers;

		/**
		 * @param group ThreadGroup containing this thread
		 * @param name name of the thread
		 * @param threadsPool reference to the thread pool
		 */
		public PThread(ThreadGroup group, String name,
                               ThreadsPool threadsPool, Runnable job)
    {
			// No Runnable target, so the overridden run() is what executes.
			super(group, null, name);
			this.pool = threadsPool;
			this.job = job;
			if( logger.isDebugEnabled() )
				trace = new Exception();
			// Started last, after pool and job are set, so run() sees them.
			start();
		}

		public void execute(Runnable job)
    {
			synchronized(this) 
      {
				this.job = job;
				if( logger.isDebugEnabled() )
					trace = new Exception();
				this.notifyAll();
			}
		}

		public long getStartTime()
    {
			return startTime;
		}

		/**
		 * Sets the flag and wakes the thread if parked. A busy thread keeps draining the queue
		 * through jobCompleted and exits only once it finds no job.
		 */
		public void shutdown()
    {
			shutdown	= true;
			synchronized(this) {
				this.notifyAll();
			}
		}

		/**
		 * Implements Runnable.run() method for PThread.
		 * On wake if job is not null executes this job.
		 * After job completition checks for more jobs to be executed.
		 * If there are more jobs, that job is to be executed in same
		 * thread pool.
		 * If there are none, put this thread to the idle thread
		 * pool and goes to sleep.
		 */
		public void run()
    {
			Runnable jb = null;
			for(;;) 
      {
				synchronized(this) 
        {
					jb = job;
					job = null;
					// Parked threads wake at least every maxWaitTime to check shutdown and the
					// idle timeout. A value of 0 or less skips the wait.
					if(jb == null && ThreadsPool.this.maxWaitTime > 0) {
						try {
							this.wait(ThreadsPool.this.maxWaitTime);
						} catch(Exception ex) {
							logger.warn("Exception on thread wait: "+ex, ex);
						}
						// Re-read after waking, since execute may have handed over a job during
						// the wait.
						jb = job;
						job = null;
					}
				}
				if( jb != null )
        {
				        idleTime = 0;
					startTime = System.currentTimeMillis();
					try {
						jb.run();
					} catch(Throwable ex) {
						// catch all possible errors
						logger.error("Unexpected exception occured while executing job", ex);
					}

					startTime = 0;
					synchronized(this) 
          {
						// The next job comes from the queue. Null means the thread is now listed
						// as idle.
						if(job == null)
							job = pool.jobCompleted(this);
					}
				} 
        else 
        {
                // idleTime marks when the thread first found no job. 0 means the idle clock is not
                // running.
                if( idleTime == 0 )
                  idleTime = System.currentTimeMillis();

			        if( shutdown )
                {
					      pool.removeThread( this );
                  return;
                }
				if( 	(idleTime > 0) &&
					(System.currentTimeMillis() - idleTime) > pool.maxIdleTime ) 
                {
					// True means the pool has already removed this thread, and break ends run().
					if( pool.removeIdleThread( this ) )
						break;
					else {
                                                logger.debug("MinThreads limit reached ("+pool.getThreadsCount()+"/"+pool.getIdleThreadsCount()+") ");
						// Restart the idle clock so the next check is a full maxIdleTime away.
						idleTime = 0;
					}
				}
			}
		}

		logger.debug("Idle thread removed ("+pool.getThreadsCount()+"/"+pool.getIdleThreadsCount()+") "+this);
	}

	public void addCloseHandler( PThreadCloseHandler handler )
	{
		if(closeHandlers == null)
			closeHandlers = new ArrayList(1);

		closeHandlers.add( handler );
	}

	public void close()
	{
		if(closeHandlers != null){
			// Handlers run in registration order, under the pool lock when reached from
			// removeThread.
			for(int i=0; i<closeHandlers.size(); i++){
				PThreadCloseHandler handler	= (PThreadCloseHandler)closeHandlers.get(i);
				handler.threadClosed( this );
			}
		}
	}
  }

	/**
	 * Only pool threads accept handlers. Any other Runnable throws.
	 */
	public void addThreadCloseHandler(Runnable thread, PThreadCloseHandler handler)
	{
		if(thread instanceof PThread) {
			PThread pthread = (PThread)thread;
			pthread.addCloseHandler(handler);
		} else
			throw new RuntimeException("Can't add thread close thread register handler for "+thread);
	}
}
