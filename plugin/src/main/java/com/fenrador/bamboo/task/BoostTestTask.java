/*
 * Bamboo task that finds Boost.Test executables or saved output files under a subdirectory of the
 * working directory. It runs or reads each one on a thread pool and parses the output into Bamboo
 * test results. Each call to execute builds an Executor holding that call's context, logger,
 * configuration and directory. Its worker threads share the build logger and the task's collation
 * service, and a lock serialises the calls to that service. An interceptor captures errors written
 * to the build log during the run and fails the task; otherwise the result follows the collated
 * test failures.
 */
package com.fenrador.bamboo.task;

import com.atlassian.bamboo.build.BuildOutputLogEntry;
import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.build.logger.interceptors.ErrorMemorisingInterceptor;
import com.atlassian.bamboo.build.test.TestCollationService;
import com.atlassian.bamboo.process.EnvironmentVariableAccessor;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.bamboo.task.TaskType;
import com.atlassian.bamboo.utils.SystemProperty;
import com.atlassian.bamboo.v2.build.CurrentBuildResult;
import com.atlassian.utils.process.ExternalProcess;
import com.atlassian.utils.process.ExternalProcessBuilder;
import com.atlassian.utils.process.ProcessException;
import com.atlassian.utils.process.ProcessTimeoutException;
import com.atlassian.utils.process.StringProcessHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.tools.ant.DirectoryScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BoostTest task implementation.
 * It is responsible for launching the BoostTest suites and collecting their results.
 */
public class BoostTestTask implements TaskType {
    private static final Logger LOG = LoggerFactory.getLogger(BoostTestTask.class);
    private final EnvironmentVariableAccessor environmentVariableAccessor;
    private final TestCollationService testCollationService;
    /**
     * One lock per task object, guarding collateTestResults against concurrent calls from the pool
     * threads.
     */
    private final Object testCollationServiceLock = new Object();

    public BoostTestTask(final EnvironmentVariableAccessor environmentVariableAccessor,
                         final TestCollationService testCollationService) {
        this.environmentVariableAccessor = environmentVariableAccessor;
        this.testCollationService = testCollationService;
    }

    public TaskResult execute(final TaskContext taskContext) throws TaskException {
        return new Executor(taskContext).execute();
    }

    class Executor {
        private final BuildLogger buildLogger;
        private final BoostTestTaskData taskData;
        private final TaskContext taskContext;
        private final File workDir;

        public Executor(final TaskContext taskContext) {
            this.taskContext = taskContext;
            this.buildLogger = taskContext.getBuildLogger();
            this.taskData = new BoostTestTaskData(taskContext.getConfigurationMap());
            // Built by string concatenation with the platform separator, e.g. working directory /w
            // and subdirectory tests give /w/tests.
            this.workDir = new File(taskContext.getWorkingDirectory().getPath() + File.separator + taskData.getSubdirectory());
        }

        public TaskResult execute() throws TaskException {
            // In parse-only mode the pattern selects output files to read; otherwise it selects
            // executables to run.
            String pattern = taskData.getParseOnly() ? taskData.getOutputs() : taskData.getExecutables();
            LOG.info(buildLogger.addBuildLogEntry(new BuildOutputLogEntry("Searching '" + pattern + "' in '" + workDir.getAbsolutePath() + "'")));

            CurrentBuildResult buildResult = taskContext.getBuildContext().getBuildResult();

            String[] allTests = findFiles(pattern, workDir);
            String[] validTests = allTests;
            // Only saved output files are filtered by age; executables are always run, and
            // pickupOutdatedFiles keeps every match.
            if (taskData.getParseOnly() && !taskData.getPickupOutdatedFiles()) {
                validTests = removeOldTestFiles(allTests, workDir, buildResult.getTasksStartDate());
            }
            LOG.info(buildLogger.addBuildLogEntry(new BuildOutputLogEntry("Number of test files found: " + validTests.length)));
            if (allTests.length != validTests.length) {
                LOG.info(buildLogger.addBuildLogEntry(new BuildOutputLogEntry("Number of test files found (including outdated): " + allTests.length)));
            }

            // Add memorising interceptor into the logger in order to collect all errors logged by the tests
            if (validTests.length > 0) {
                // Registered before the workers start so it sees every error entry they log,
                // including read and parse failures.
                ErrorMemorisingInterceptor errorLines = new ErrorMemorisingInterceptor();
                buildLogger.getInterceptorStack().add(errorLines);
                try {
                    executeTestsInParallel(validTests);
                } catch (InterruptedException e) {
                    // interrupted
                    LOG.error(buildLogger.addErrorLogEntry("Task execution was interrupted."), e);
                    // An interrupt skips the error check and fails the task directly.
                    return TaskResultBuilder.newBuilder(taskContext).failed().build();
                } finally {
                    // Later tasks of the build log to the same logger, so this run's interceptor leaves it.
                    buildLogger.getInterceptorStack().remove(errorLines);
                }
                if (!errorLines.getErrorStringList().isEmpty()) {
                    buildResult.addBuildErrors(errorLines.getErrorStringList());
                    // Any logged error fails the task even if every parsed test passed.
                    throw new TaskException("Failing the task due to errors. See the build log.");
                }
            }
            // Also reached when no files were found, in which case this task collated no results.
            return TaskResultBuilder.newBuilder(taskContext).checkTestFailures().build();
        }

        void executeTestsInParallel(final String[] tests) throws InterruptedException {
            // Nothing is executed in parse-only mode, so no environment is built and null is
            // passed on.
            Map<String, String> environment = taskData.getParseOnly() ?
                    null :
                    environmentVariableAccessor.splitEnvironmentAssignments(taskData.getEnvironment(), false);
            if (null != environment && !environment.isEmpty()) {
                LOG.info(buildLogger.addBuildLogEntry("Using extra environment: " + taskData.getEnvironment()));
            }
            // One thread per test, capped at the processor count, e.g. 3 tests on 8 processors
            // give 3 threads. tests is never empty here, because execute calls this only with at
            // least one file.
            ExecutorService executorService = Executors.newFixedThreadPool(Math.min(Runtime.getRuntime().availableProcessors(), tests.length));
            List<Future<?>> futures = new ArrayList<>(tests.length);
            for (String test: tests) {
                final String fullTestPath = workDir.getAbsolutePath() + File.separator + test;
                Future<?> future = executorService.submit(() -> {
                    if (taskData.getParseOnly()) {
                        parseOutputFile(test, fullTestPath);
                    } else {
                        runExecutable(test, fullTestPath, environment);
                    }
                });
                futures.add(future);
            }
            // Waits on every future in submission order; an exception thrown by one worker is
            // logged and the remaining futures are still awaited.
            for (Future<?> future: futures) {
                try {
                    future.get();
                } catch (ExecutionException e) {
                    LOG.error(buildLogger.addErrorLogEntry("Test execution thread caught an exception."), e);
                } catch (InterruptedException e) {
                    // A stopped build ends the workers and their test processes before it returns.
                    executorService.shutdownNow();
                    throw e;
                }
            }
            executorService.shutdown();
            // All work is already complete after the loop, so this only releases the pool threads.
            executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        }

        void runExecutable(final String test, final String fullTestPath, final Map<String, String> environment) {
            LOG.info(buildLogger.addBuildLogEntry(new BuildOutputLogEntry("Started test: " + test)));

            // Run the test with the JUNIT log format first and fall back to the XML output format if that fails.
            List<String> commandsJunit = Arrays.asList(fullTestPath,
                                                       "--log_format=JUNIT",
                                                       "--log_level=message",
                                                       "--report_level=no",
                                                       "--result_code=no");
            List<String> commandsXml = Arrays.asList(fullTestPath,
                                                     "--output_format=XML",
                                                     "--log_level=test_suite",
                                                     "--report_level=no",
                                                     "--result_code=no");

            // The JUNIT attempt is retried with XML output only when it failed for a reason other
            // than a timeout. --result_code=no asks Boost.Test for a zero exit code even when
            // tests fail, so failures are read from the parsed output.
            for (List<String> commands: Arrays.asList(commandsJunit, commandsXml)) {
                StringProcessHandler processHandler = new StringProcessHandler();
                // taskData.getTimeout() is in minutes and is converted to milliseconds for the
                // process builder, e.g. 5 gives 300000.
                ExternalProcess process = new ExternalProcessBuilder()
                        .command(commands, workDir, TimeUnit.MINUTES.toMillis(taskData.getTimeout()))
                        .env(environment)
                        .handler(processHandler).
                        build();
                process.execute();
                // The handler's exception is the only failure signal checked; a null value means
                // the run is treated as finished.
                ProcessException processException = process.getHandler().getException();

                if (null == processException) {
                    LOG.info(buildLogger.addBuildLogEntry(new BuildOutputLogEntry("Finished test: " + test)));
                    parseOutputString(test, processHandler.getOutput());
                    break;
                } else if (processException instanceof ProcessTimeoutException) {
                    // A timed-out test is logged as an error and is not rerun with the XML format.
                    LOG.error(buildLogger.addErrorLogEntry("Test is timeouted (no output for "+ taskData.getTimeout() + " minutes) : " + test));
                    break;
                } else if (commands == commandsJunit) {
                    continue;
                } else {
                    // Reached only after the XML attempt fails, so the message reports the second
                    // run's exception.
                    LOG.error(buildLogger.addErrorLogEntry("Failed running test: " + test + ", " + processHandler.getException()));
                    break;
                }
            }
        }

        void parseOutputFile(final String test, final String fullTestPath) {
            try {
                // The file is decoded as UTF-8; a read failure is logged as an error, which the
                // interceptor then turns into a task failure.
                String outputString = FileUtils.readFileToString(new File(fullTestPath), "UTF-8");
                parseOutputString(test, outputString);
            } catch (IOException e) {
                LOG.error(buildLogger.addErrorLogEntry("Failed to read the test output file: " + test + ", " + e));
            }
        }

        void parseOutputString(final String test, final String outputString) {
            // Suffix joins the file name without its last extension and the task description, e.g.
            // test "bin/unit.log" with description "Unit" gives "bin/unit,Unit"; the parser later
            // replaces any dots with underscores.
            StringBuilder suffix = new StringBuilder();
            if (taskData.getUseFileName()) {
                suffix.append(FilenameUtils.removeExtension(test));
            }
            if (taskData.getUseTaskName()) {
                if (0 != suffix.length()) {
                    suffix.append(",");
                }
                suffix.append(taskContext.getUserDescription());
            }
            BoostTestReportProvider provider = new BoostTestReportProvider(outputString, suffix.toString());
            // A null exception means one of the two formats parsed; only then are the log and
            // results published.
            if (null == provider.getException()) {
                // write log
                StringBuilder testResultsLog = new StringBuilder();
                testResultsLog.append("Begin of test results for: ")
                        .append(test)
                        .append("\r\r");
                // Line ends in the log are normalised to carriage returns before runs of blank
                // lines are shortened.
                testResultsLog.append(removeExtraNewLines(convertNewLines(provider.getTestLog().toString())));
                // Counts only failed results; skipped ones do not appear in this summary line.
                int failures = provider.getTestCollectionResult().getFailedTestResults().size();
                if (0 == failures) {
                    testResultsLog.append("\r*** No failures are detected.\r\r");
                } else {
                    testResultsLog.append("\r*** ")
                            .append(failures)
                            .append(" failures are detected.\r\r");
                }
                testResultsLog.append("End of test results for: ")
                        .append(test);
                LOG.info(buildLogger.addBuildLogEntry(testResultsLog.toString()));

                // write results
                synchronized (testCollationServiceLock) {
                    // Calls from different pool threads reach the same collation service, so they
                    // are serialised here.
                    testCollationService.collateTestResults(taskContext, provider);
                }
            }
            else {
                LOG.error(buildLogger.addErrorLogEntry("Failed to parse test results for: " + test + ", " + provider.getException()));
            }
        }
    }


    private static String[] findFiles(final String pattern, final File workDir) {
        // Comma-separated Ant-style patterns, matched relative to workDir; the returned paths are
        // relative to it as well.
        String[] includes = pattern.split(",");
        DirectoryScanner scanner = new DirectoryScanner();
        scanner.setBasedir(workDir);
        scanner.setIncludes(includes);
        scanner.scan();
        return scanner.getIncludedFiles();
    }

    private static String[] removeOldTestFiles(final String[] tests,
                                final File workDir,
                                final Date startDate) {
        // Subtracting the filesystem timestamp resolution lets files written just as the tasks
        // started still count, e.g. start 10000 ms and resolution 1000 give a cutoff of 9000,
        // which keeps a file modified at 9500.
        long startTime = startDate.getTime() - SystemProperty.FS_TIMESTAMP_RESOLUTION_MS.getTypedValue();
        List<String> out = new ArrayList<>();
        for (String test: tests) {
            File file = new File(workDir, test);
            if (file.lastModified() >= startTime) {
                out.add(test);
            }
        }
        return out.toArray(new String[0]);
    }

    private static String convertNewLines(final String text) {
        // With CRLF present every \n is dropped, so "a\r\nb" becomes "a\rb"; otherwise each \n
        // becomes \r, so "a\nb" also becomes "a\rb".
        if (text.contains("\r\n")) {
            return text.replace("\n", "");
        } else {
            return text.replace("\n", "\r");
        }
    }

    private static String removeExtraNewLines(final String text) {
        // One non-overlapping pass, so three carriage returns become two but four become three;
        // trim then removes leading and trailing whitespace and a single \r is appended.
        return text.replace("\r\r\r", "\r\r").trim() + "\r";
    }
}
