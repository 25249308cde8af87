/*
 * Drives the Boost.Test task end to end through BambooHost, reusing the GoogleTest tests' helpers,
 * and then checks BoostTestReportProvider directly on two logs: a JUnit-style report with console
 * text before it, and a nested Boost.Test XML log. Executables are shell scripts that answer
 * either the JUnit log option or the XML output option, so each run shows which format the task
 * asked for first and which one it fell back to.
 */
package com.fenrador.bamboo.task;

import static com.fenrador.bamboo.task.GoogleTestTaskTest.names;
import static com.fenrador.bamboo.task.GoogleTestTaskTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bamboo.build.test.TestCollectionResult;
import com.atlassian.bamboo.results.tests.TestResults;
import com.atlassian.bamboo.task.TaskState;

import host.BambooHost;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BoostTestTaskTest {

    /**
     * Covers each JUnit outcome: adds passes with output, divides has both an error and a failure,
     * later is skipped despite an error, and top has no classname, so its class is the suite name
     * alone.
     */
    static final String JUNIT = "Running 3 test cases...\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<testsuite name=\"Master\">"
        + "<testcase classname=\"Math\" name=\"adds\" time=\"0.002\"><system-out>adds ran</system-out></testcase>"
        + "<testcase classname=\"Math\" name=\"divides\" time=\"0.5\"><error>bad input</error><failure>1 != 2</failure></testcase>"
        + "<testcase classname=\"Math\" name=\"later\" time=\"0\"><skipped/><error>ignored</error></testcase>"
        + "<testcase name=\"top\" time=\"0\"/></testsuite>\n";
    /**
     * Two nesting levels give Master.Inner names; Error, Exception and FatalError each fail a
     * case, while Message and Warning only reach the log. TestingTime is divided by 1000, so
     * 2500000 becomes 2500 ms.
     */
    static final String XML = "<TestLog><TestSuite name=\"Master\"><TestSuite name=\"Inner\">"
        + "<TestCase name=\"works\"><Message file=\"a.cpp\" line=\"3\">hi</Message><Warning file=\"a.cpp\" line=\"4\">careful</Warning>"
        + "<TestingTime>2500000</TestingTime></TestCase>"
        + "<TestCase name=\"breaks\"><Error file=\"a.cpp\" line=\"9\">check failed</Error><TestingTime>10</TestingTime></TestCase>"
        + "</TestSuite><TestCase name=\"throws\"><Exception file=\"b.cpp\" line=\"1\">boom</Exception><TestingTime>0</TestingTime></TestCase>"
        + "<TestCase name=\"stops\"><FatalError file=\"b.cpp\" line=\"2\">stop</FatalError><TestingTime>0</TestingTime></TestCase>"
        + "<TestCase name=\"off\" skipped=\"yes\" reason=\"disabled\"/></TestSuite></TestLog>";

    @TempDir
    File dir;

    /** A stand-in Boost.Test executable: prints the JUNIT log, or fails on it and prints the XML log. */
    void executable(String name, String junit, String xml) throws Exception {
        // The heredoc delimiter is unquoted, so the shell expands variables such as $GREETING
        // inside the log; a null log makes that option exit 1. The XML text has no trailing
        // newline, hence the extra one before EOF.
        String script = "#!/bin/sh\ncase \"$1\" in\n"
            + "--log_format=JUNIT) " + (junit == null ? "exit 1" : "cat <<EOF\n" + junit + "EOF\n") + ";;\n"
            + "--output_format=XML) " + (xml == null ? "exit 1" : "cat <<EOF\n" + xml + "\nEOF\n") + ";;\nesac\n";
        assertTrue(write(new File(dir, name), script).setExecutable(true));
    }

    BambooHost.Run run(Map<String, String> configuration) throws Exception {
        // The description Boost.run becomes the tag Boost_run, its dot turned into an underscore.
        return GoogleTestTaskTest.run("boosttest", dir, configuration, "Boost.run");
    }

    @Test
    void runModeTriesJunitThenXmlAndCollatesBoth() throws Exception {
        // math_test answers the JUnit option, so XML is never asked of it; legacy_test exits 1
        // there and is read through its XML log instead.
        executable("math_test", JUNIT.replace("adds", "adds_$GREETING"), null);
        executable("legacy_test", null, XML);

        BambooHost.Run run = run(Map.of("boosttestSubdirectory", "", "boosttestExecutables", "*_test",
            "boosttestEnvironment", "GREETING=hi", "boosttestUseTaskName", "true"));

        assertNull(run.exception);
        // Failed cases fail the task without an exception; exceptions come only from run and parse
        // errors.
        assertEquals(TaskState.FAILED, run.result.getTaskState());
        assertEquals(Set.of("Master.Math {Boost_run}::adds_hi", "Master {Boost_run}::top", "Master.Inner {Boost_run}::works",
            "Master {Boost_run}::off"),
            names(run.buildResult.getSuccessfulTestResults()));
        assertEquals(Set.of("Master.Math {Boost_run}::divides", "Master.Inner {Boost_run}::breaks", "Master {Boost_run}::throws",
            "Master {Boost_run}::stops"), names(run.buildResult.getFailedTestResults()));
        assertEquals(Set.of("Master.Math {Boost_run}::later"), names(run.buildResult.getSkippedTestResults()));
        String log = String.join("\n", run.logger.entries);
        // Lines of the replayed XML log are joined with carriage returns; a Warning is labelled
        // with its case name, a Message is not.
        assertTrue(log.contains("Begin of test results for: legacy_test\r\ra.cpp(3): hi\ra.cpp(4): warning in \"works\": careful\r"), log);
        // legacy_test has three failures (breaks, throws, stops); the single failure counted for
        // math_test is divides, since later is skipped.
        assertTrue(log.contains("*** 3 failures are detected.\r\rEnd of test results for: legacy_test"), log);
        assertTrue(log.contains("*** 1 failures are detected."), log);
    }

    @Test
    void parseOnlyModeReadsEitherFormatAndLeavesOutOutdatedFiles() throws Exception {
        write(new File(dir, "out/fresh.log"), JUNIT);
        // old.log is dated one hour back, so the first run leaves it out until
        // boosttestPickOutdatedFiles is set.
        assertTrue(write(new File(dir, "out/old.log"), XML).setLastModified(System.currentTimeMillis() - 3_600_000));
        Map<String, String> configuration = new HashMap<>(Map.of("boosttestSubdirectory", "out", "boosttestParseOnly", "true",
            "boosttestOutputFiles", "*.log", "boosttestUseFileName", "true"));

        BambooHost.Run run = run(configuration);
        // With boosttestUseFileName the tag is the file name without its .log extension.
        assertEquals(Set.of("Master.Math {fresh}::adds", "Master {fresh}::top"), names(run.buildResult.getSuccessfulTestResults()));

        configuration.put("boosttestPickOutdatedFiles", "true");
        run = run(configuration);
        assertEquals(Set.of("Master.Math {fresh}::adds", "Master {fresh}::top", "Master.Inner {old}::works", "Master {old}::off"),
            names(run.buildResult.getSuccessfulTestResults()));
    }

    @Test
    void stoppedBuildEndsTheRunningExecutable() throws Exception {
        GoogleTestTaskTest.stoppedBuildEndsTheRunningTest("boosttest", dir, Map.of("boosttestSubdirectory", "", "boosttestExecutables", "slow_test"));
    }

    @Test
    void outputInNeitherFormatOrAnExecutableThatFailsBothFailTheTask() throws Exception {
        write(new File(dir, "junk.log"), "<?xml version=\"1.0\"?><report/>");
        executable("broken_test", null, null);

        BambooHost.Run run = run(Map.of("boosttestSubdirectory", "", "boosttestParseOnly", "true", "boosttestOutputFiles", "*.log",
            "boosttestPickOutdatedFiles", "true"));
        // junk.log is well-formed XML but in neither format, which becomes a build error and then
        // a task exception.
        assertEquals("Failing the task due to errors. See the build log.", run.exception.getMessage());
        assertTrue(run.buildResult.getBuildErrors().get(0).startsWith("Failed to parse test results for: junk.log"));

        // broken_test exits 1 for both options, so it fails to run rather than to parse.
        run = run(Map.of("boosttestSubdirectory", "", "boosttestExecutables", "*_test"));
        assertTrue(run.buildResult.getBuildErrors().get(0).startsWith("Failed running test: broken_test"));
    }

    @Test
    void junitRules() {
        BoostTestReportProvider provider = new BoostTestReportProvider(JUNIT, "a.b");
        TestCollectionResult result = provider.getTestCollectionResult();
        assertNull(provider.getException());
        // The dotted name a.b becomes the tag a_b, and time 0.002 s becomes 2 ms.
        assertEquals(List.of("Master.Math {a_b}", "Master {a_b}"), result.getSuccessfulTestResults().stream().map(TestResults::getClassName).collect(Collectors.toList()));
        assertEquals(2L, result.getSuccessfulTestResults().get(0).getDurationMs());
        // An error and a failure in one case merge into one error whose text is their
        // concatenation.
        assertEquals("bad input1 != 2", result.getFailedTestResults().get(0).getErrors().get(0).getContent());
        assertEquals("later", result.getSkippedTestResults().get(0).getMethodName());
        // The test log keeps the console text before the XML prolog and the text of every
        // system-out, error and failure, including the error of the skipped case.
        assertEquals("Running 3 test cases...\nadds ranbad input1 != 2ignored", provider.getTestLog().toString());
    }

    @Test
    void xmlRules() {
        BoostTestReportProvider provider = new BoostTestReportProvider(XML, "");
        TestCollectionResult result = provider.getTestCollectionResult();
        assertEquals(2500L, result.getSuccessfulTestResults().get(0).getDurationMs());
        // With an empty description no tag is added; a case without TestingTime has a null
        // duration.
        assertEquals("Master", result.getSuccessfulTestResults().get(1).getClassName());
        assertNull(result.getSuccessfulTestResults().get(1).getDurationMs());
        assertEquals(List.of("breaks", "throws", "stops"), result.getFailedTestResults().stream().map(TestResults::getMethodName).collect(Collectors.toList()));
        // Error text has the form file(line): level in "case": message, ending with a carriage
        // return.
        assertEquals("a.cpp(9): error in \"breaks\": check failed\r", result.getFailedTestResults().get(0).getErrors().get(0).getContent());
        assertEquals("b.cpp(2): fatal error in \"stops\": stop\r", result.getFailedTestResults().get(2).getErrors().get(0).getContent());
    }
}
