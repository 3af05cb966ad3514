/*
 * Runs twenty thousand rounds of ten counting jobs through a ThreadsPool, while a background
 * thread prints the shared counters every two seconds. Counter access is guarded by locking the
 * shared array. After submission, the elapsed time and the pool stats are printed and the pool is
 * shut down. After a ten second pause the stats are dumped again and the progress thread is
 * stopped.
 */
package test;

import org.apache.log4j.Category;

import ru.galrania.util.threads.ThreadsPool;

public class Test 
{
	public static Category logger = Category.getInstance("util.threads");
	
	public static void main(String[] args) 
	{
		System.out.println("Test");
		logger.info("Test");
		Test tst = new Test();
		tst.doWork(args);
	}
	
	public void doWork(String[] args)
	{
		ThreadsPool pool = new ThreadsPool(20, 5, 50000L);
		pool.setBlockOnMaxPendingJobs(true);
		// Slot i counts the runs of Processor i, and all ten Processors share this one array.
		int[] counters = new int[10];
		Processor[] processors = new Processor[10];
		for(int i=0; i<10; i++) {
			counters[i] = 0;
			processors[i] = new Processor(i, counters);
		}
		ProgressProcessor proc = new ProgressProcessor(counters, pool);
		proc.start();
		
		// The elapsed time covers only the submission loop.
		long	tm = System.currentTimeMillis();
		for(int k=0; k<20000; k++)
			for(int i=0; i<10; i++) {
				pool.execute(processors[i]);
			}
		tm = System.currentTimeMillis() - tm;
		System.out.println("Proc time: "+tm+" msecs");
		pool.dumpStats();
		logger.debug("Shutting down pool");
		pool.shutdown();
		logger.debug("Waiting 10 sec");
		try { 
			Thread.sleep(10000);
		} catch(Exception ex) { }
		logger.debug("Dumping pool stats");
		pool.dumpStats();
		logger.debug("Shutting down progress proc");
		proc.shutdown();
	}
	
	class Processor implements Runnable
	{
		int idx;
		int[] counters;
		
		public Processor(int idx, int[] counters) {
			this.counters = counters;
			this.idx = idx;
		}
		
		public void run()
		{
			// Locking the shared array keeps increments from different Processors from
			// interleaving with each other and with the printer's read.
			synchronized(counters) { 
				counters[idx]++;
			}
		}
		
		public String toString()
		{
			return "Processor#"+idx;
		}
	}
	
	class ProgressProcessor extends Thread
	{
		int[] counters;
		ThreadsPool pool;
		boolean shutdown=false;
		public ProgressProcessor(int[] counters, ThreadsPool pool) {
			this.counters = counters;
			this.pool = pool;
		}
		/**
		 * The notify cuts the two-second wait short, so the thread prints once more and then sees
		 * the flag and exits.
		 */
		public synchronized void shutdown()
		{
			shutdown = true;
			this.notify();
		}
		public void run()
		{
			while(true) {
				synchronized(counters) {
					for(int i=0; i<10; i++)
						System.out.print(" "+counters[i]);
				}
				System.out.println("");
				// The flag is checked and the wait entered under the same lock that shutdown()
				// holds, so a shutdown requested between loops is not missed.
				synchronized(this) {
					if (shutdown) {
						break;
					}
					try {
						this.wait(2000);
					} catch(Exception ex) {}
				}
			}
		}
	}
}
