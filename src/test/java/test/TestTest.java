/*
 * Runs Test.doWork with standard output captured, restores it, then checks the printed line of ten
 * 20000 counts.
 */
package test;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class TestTest
{
	@org.junit.Test
	public void doWorkRunsEveryJob()
	{
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			new Test().doWork(new String[0]);
		} finally {
			// Restored in finally so a failing doWork leaves later output visible.
			System.setOut(stdout);
		}
		String printed = out.toString();
		assertTrue(printed, printed.contains(" 20000 20000 20000 20000 20000 20000 20000 20000 20000 20000\n"));
	}
}
