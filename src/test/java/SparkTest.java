/*
 * Tests the Spark program by running it as a child JVM on a small edge list and checking its
 * printed output. run writes the CSV edges to input/output.csv under a fresh temporary folder and
 * starts the child there with the test's own classpath. It waits up to five minutes, then stores
 * the exit code in a field that each test reads after the call. Standard error goes to spark.log,
 * and standard output is returned as text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs the program as users do: input/output.csv in its working directory, a child java process.
public class SparkTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Set only by run, so each test must call run before reading it.
     */
    private int exitCode;

    private String run(String edges) throws Exception {
        Path input = dir.getRoot().toPath().resolve("input");
        Files.createDirectories(input);
        Files.writeString(input.resolve("output.csv"), edges);
        // Uses the same java binary and classpath as the running test, and opens sun.nio.ch to
        // classpath code via the export flag.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-exports=java.base/sun.nio.ch=ALL-UNNAMED",
                "-classpath", System.getProperty("java.class.path"), "Spark");
        pb.directory(dir.getRoot());
        pb.environment().put("SPARK_LOCAL_IP", "127.0.0.1");
        pb.redirectError(new File(dir.getRoot(), "spark.log"));
        File out = new File(dir.getRoot(), "stdout.txt");
        pb.redirectOutput(out);
        Process process = pb.start();
        boolean ended = process.waitFor(5, TimeUnit.MINUTES);
        // Kills the child even after a timeout, so a hung run leaves no process behind; the
        // assertion then fails before exitValue could be asked of a process that had not ended.
        process.destroyForcibly();
        assertTrue("program did not end", ended);
        exitCode = process.exitValue();
        return Files.readString(out.toPath());
    }

    @Test
    public void extendsEveryRoadByEveryEdgeAndPrintsTheLargestSum() throws Exception {
        // B has two outgoing edges; C -> A closes cycles, which must still end.
        String out = run("A,B,0.5\nB,C,0.4\nB,D,0.5\nA,C,0.3\nC,A,0.5\n");
        assertEquals(out, 0, exitCode);
        for (String section : new String[] {"L0", "LN", "Lresult", "Pij", "Pi", "P"}) {
            assertTrue(section, out.contains("\n" + section + "\n"));
        }
        // Weights multiply along a road: A→B 0.5 times B→D 0.5 gives 0.25, while a single edge
        // prints an empty path.
        assertTrue(out, out.contains("(A,D): ([A, B, D],0.25)"));
        assertTrue(out, out.contains("(A,B): ([],0.5)"));
        // C→A, A→B and B→D at 0.5 each give 0.125.
        assertTrue(out, out.contains("(C,D): ([C, A, B, D],0.125)"));
        // No road may return to A, which keeps the C→A cycle from extending forever.
        assertFalse(out, out.contains("[A, B, C, A"));
        assertTrue(out, out.contains("\nB: 1.10\n"));
        assertTrue(out, out.contains("Result\nA: 1.190\n"));
    }

    @Test
    public void emptyInputFailsWithoutAResult() throws Exception {
        String out = run("");
        assertTrue(exitCode != 0);
        assertFalse(out, out.contains("Result"));
    }
}
