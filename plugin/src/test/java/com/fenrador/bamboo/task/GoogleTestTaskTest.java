/*
 * Tests the GoogleTest task end to end and its parser directly. Helpers shared with the Boost.Test
 * tests build one-suite reports, write files, start a fresh BambooHost for each run and close its
 * context afterwards, and render results as class::method strings so whole sets compare in one
 * assertion. Executables are shell scripts in the temporary folder, so each run starts real
 * processes.
 */
package com.fenrador.bamboo.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bamboo.results.tests.TestResults;
import com.atlassian.bamboo.resultsummary.tests.TestCaseResultErrorImpl;
import com.atlassian.bamboo.task.TaskState;

import host.BambooHost;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GoogleTestTaskTest {

    @TempDir
    File dir;

    /**
     * Every case lands in the suite Math inside one testsuites element.
     */
    static String report(String cases) {
        return "<?xml version=\"1.0\"?>\n<testsuites><testsuite name=\"Math\">" + cases + "</testsuite></testsuites>\n";
    }

    static File write(File file, String text) throws Exception {
        // Parent folders are made first, so paths such as bin/math_test need one call; an existing
        // file is overwritten.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /** A stand-in GoogleTest executable: writes the report to the path after --gtest_output=xml:. */
    static void executable(File file, String cases) throws Exception {
        // ${1#--gtest_output=xml:} strips the option prefix from the first argument, leaving the
        // report path; the heredoc is unquoted, so variables in the cases expand. Exiting 1 shows
        // that a nonzero exit alone does not become a run error.
        write(file, "#!/bin/sh\necho \"running $0\"\ncat > \"${1#--gtest_output=xml:}\" <<EOF\n" + report(cases) + "EOF\nexit 1\n");
        assertTrue(file.setExecutable(true));
    }

    static Set<String> names(Set<TestResults> results) {
        return results.stream().map(t -> t.getClassName() + "::" + t.getMethodName()).collect(Collectors.toSet());
    }

    static BambooHost.Run run(File dir, Map<String, String> configuration) throws Exception {
        return run("googletest", dir, configuration, "Unit.tests");
    }

    /** Runs a saved task of the given type as Bamboo would, through a freshly started plugin. */
    static BambooHost.Run run(String taskKey, File dir, Map<String, String> configuration, String description) throws Exception {
        BambooHost host = new BambooHost();
        try {
            // The configuration is copied into a mutable map, and the context is closed in finally
            // even when the run throws.
            return host.run(taskKey, dir, new HashMap<>(configuration), description);
        } finally {
            host.context.close();
        }
    }

    @Test
    void runModeRunsEachExecutableWithTheExtraEnvironmentAndCollatesItsReport() throws Exception {
        executable(new File(dir, "bin/math_test"), "<testcase name=\"Adds\" time=\"0.01\"/>"
            + "<testcase name=\"Divides\" time=\"0.5\"><failure message=\"expected 2\"/></testcase>");
        // The case name is $GREETING, so the reported name shows the variable's value; the
        // configured value "hello world" arrives without its quotes.
        executable(new File(dir, "bin/env_test"), "<testcase name=\"$GREETING\" time=\"0\"/>");
        // old_test.xml does not match *_test, so it is never run or parsed.
        write(new File(dir, "bin/old_test.xml"), "not a report, and no executable either");

        BambooHost.Run run = run(dir, Map.of("googletestSubdirectory", "bin", "googletestExecutables", "*_test",
            "googletestEnvironment", "GREETING=\"hello world\"", "googletestUseFileName", "true", "googletestUseTaskName", "true"));

        assertNull(run.exception);
        assertEquals(TaskState.FAILED, run.result.getTaskState());
        // With both options on, the tag lists the file name and then the task description, the dot
        // in Unit.tests turned into an underscore.
        assertEquals(Set.of("Math {math_test,Unit_tests}::Adds", "Math {env_test,Unit_tests}::hello world"),
            names(run.buildResult.getSuccessfulTestResults()));
        assertEquals(Set.of("Math {math_test,Unit_tests}::Divides"), names(run.buildResult.getFailedTestResults()));
        // The executable's console output sits between the begin and end markers, joined with
        // carriage returns; $0 is the script's full path.
        assertTrue(run.logger.entries.contains("Begin of test results for: math_test\rrunning " + new File(dir, "bin/math_test")
            + "\rEnd of test results for: math_test"), run.logger.entries.toString());
    }

    /** Stops the build while a test still runs: the task fails and the test's process ends with it. */
    static void stoppedBuildEndsTheRunningTest(String taskKey, File dir, Map<String, String> configuration) throws Exception {
        File pid = new File(dir, "pid");
        // exec replaces the shell with sleep, so the process id written to pid stays the one to
        // watch; pid is a relative path, so the script runs with dir as its working folder.
        assertTrue(write(new File(dir, "slow_test"), "#!/bin/sh\necho $$ > pid\nexec sleep 60\n").setExecutable(true));
        FutureTask<BambooHost.Run> build = new FutureTask<>(() -> run(taskKey, dir, configuration, "Slow"));
        Thread thread = new Thread(build);
        thread.start();
        // Polls every 50 ms until the script has written its id, so the interrupt below arrives
        // while the test is running.
        while (pid.length() == 0) {
            Thread.sleep(50);
        }
        // Interrupting the build thread stops the build; the task must then report FAILED within
        // 10 seconds.
        thread.interrupt();
        assertEquals(TaskState.FAILED, build.get(10, TimeUnit.SECONDS).result.getTaskState());
        // If the process is already gone, ProcessHandle.of is empty and there is nothing to wait
        // for; otherwise it must exit within 10 seconds or get throws.
        ProcessHandle test = ProcessHandle.of(Long.parseLong(Files.readString(pid.toPath()).trim())).orElse(null);
        if (test != null) {
            test.onExit().get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void stoppedBuildEndsTheRunningExecutable() throws Exception {
        stoppedBuildEndsTheRunningTest("googletest", dir, Map.of("googletestSubdirectory", "", "googletestExecutables", "slow_test"));
    }

    @Test
    void parseOnlyModeLeavesOutReportsOlderThanTheJobUnlessAskedFor() throws Exception {
        write(new File(dir, "reports/fresh.xml"), report("<testcase name=\"New\"/>"));
        File old = write(new File(dir, "reports/old.xml"), report("<testcase name=\"Old\"/>"));
        // One hour back makes old.xml outdated, so it is counted in the log line but not parsed
        // until googletestPickOutdatedFiles is true.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 3_600_000));
        Map<String, String> configuration = new HashMap<>(Map.of("googletestSubdirectory", "", "googletestParseOnly", "true",
            "googletestOutputFiles", "reports/*.xml"));

        BambooHost.Run run = run(dir, configuration);
        assertEquals(TaskState.SUCCESS, run.result.getTaskState());
        assertEquals(Set.of("Math::New"), names(run.buildResult.getSuccessfulTestResults()));
        assertTrue(run.logger.entries.contains("Number of test files found (including outdated): 2"));

        configuration.put("googletestPickOutdatedFiles", "true");
        assertEquals(Set.of("Math::New", "Math::Old"), names(run(dir, configuration).buildResult.getSuccessfulTestResults()));
    }

    @Test
    void reportThatIsNotXmlOrAnExecutableThatCannotRunFailsTheTaskWithItsErrors() throws Exception {
        write(new File(dir, "broken.xml"), "this is no XML");
        BambooHost.Run run = run(dir, Map.of("googletestSubdirectory", "", "googletestParseOnly", "true",
            "googletestOutputFiles", "*.xml", "googletestPickOutdatedFiles", "true"));
        assertTrue(run.exception.getMessage().contains("Failed to parse test results for: broken.xml"), run.exception.getMessage());
        assertEquals(1, run.buildResult.getBuildErrors().size());

        write(new File(dir, "plain_test"), "not executable");
        // quiet_test runs and exits 0 but writes no report, so it fails at parsing; plain_test
        // lacks the execute bit, so it fails at running. Both errors end up in one exception
        // message.
        assertTrue(write(new File(dir, "quiet_test"), "#!/bin/sh\nexit 0\n").setExecutable(true));
        run = run(dir, Map.of("googletestSubdirectory", "", "googletestExecutables", "*_test"));
        String message = run.exception.getMessage();
        assertTrue(message.contains("Failed running test: plain_test"), message);
        assertTrue(message.contains("Failed to parse test results for: quiet_test"), message);
    }

    @Test
    void parserNamesAndClassifiesCases() throws Exception {
        GoogleTestParser parser = new GoogleTestParser();
        parser.parse(new ByteArrayInputStream(("<testsuites>"
            + "<testsuite name=\"Typed/0\"><testcase name=\"DISABLED_Works\" type_param=\"int\" time=\"2.5\"/></testsuite>"
            + "<testsuite name=\"Values\"><testcase name=\"Is/1\" value_param=\"4\" time=\"0.0015\">"
            + "<failure message=\"first\"/><failure message=\"second\"/></testcase>"
            + "<testcase name=\"Skipped\" status=\"notrun\"><failure message=\"ignored\"/></testcase></testsuite>"
            + "</testsuites>").getBytes(StandardCharsets.UTF_8)), "my.suite");

        TestResults passed = parser.getPassedTests().iterator().next();
        // type_param is appended to the suite name in brackets and value_param to the case name;
        // the DISABLED_ prefix is dropped without making the case skipped, and my.suite becomes
        // the tag my_suite.
        assertEquals("Typed/0 [int] {my_suite}::Works", passed.getClassName() + "::" + passed.getMethodName());
        // Time 2.5 s gives 2500 ms, and 0.0015 s is expected as 1 ms.
        assertEquals(2500L, passed.getDurationMs());
        TestResults failed = parser.getFailedTests().iterator().next();
        assertEquals("Values {my_suite}::Is/1 [4]", failed.getClassName() + "::" + failed.getMethodName());
        assertEquals(1L, failed.getDurationMs());
        assertEquals(List.of("first\r", "second\r"),
            failed.getErrors().stream().map(TestCaseResultErrorImpl::getContent).collect(Collectors.toList()));
        // status notrun makes a case skipped even though it holds a failure.
        assertEquals(Set.of("Values {my_suite}::Skipped"), names(parser.getSkippedTests()));

        // A second parse replaces the earlier results; an empty description adds no tag, and a
        // case without time has a null duration.
        parser.parse(new ByteArrayInputStream(report("<testcase name=\"Only\"/>").getBytes(StandardCharsets.UTF_8)), "");
        assertEquals(Set.of("Math::Only"), names(parser.getPassedTests()));
        assertTrue(parser.getFailedTests().isEmpty() && parser.getSkippedTests().isEmpty());
        assertNull(parser.getPassedTests().iterator().next().getDurationMs());
    }
}
