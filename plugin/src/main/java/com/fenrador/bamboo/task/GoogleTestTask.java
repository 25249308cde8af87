/*
 * Runs as a Bamboo task that either runs test executables and collects the XML reports they write,
 * or only parses report files that already exist, and merges the results into the build. Each call
 * to execute builds an Executor that finds files with Ant patterns, may drop reports older than
 * the task start, and hands every file to a fixed thread pool. Each job runs the executable if
 * needed, logs its output, parses the report and collates it under a lock shared by the task
 * instance. Any error entry logged while the jobs run fails the task; otherwise the outcome
 * depends on the collated test failures.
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

import org.apache.commons.io.FilenameUtils;
import org.apache.tools.ant.DirectoryScanner;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleTestTask implements TaskType
{
    private static final Logger LOG = LoggerFactory.getLogger(GoogleTestTask.class);

    private final EnvironmentVariableAccessor environmentVariableAccessor;
    private final TestCollationService testCollationService;
    /**
     * Serialises collateTestResults calls coming from pool threads; it belongs to the task
     * instance, so all executions of this instance share it.
     */
    private final Object testCollationServiceLock = new Object();

    public GoogleTestTask(final EnvironmentVariableAccessor environmentVariableAccessor,
                          final TestCollationService testCollationService)
    {
        this.environmentVariableAccessor = environmentVariableAccessor;
        this.testCollationService = testCollationService;
    }

    @Override
    public TaskResult execute(final TaskContext taskContext) throws TaskException
    {
        // A new Executor is created on each call, so per-run state never outlives one execution.
        return new Executor(taskContext).execute();
    }

    class Executor
    {
        private final BuildLogger buildLogger;
        private final GoogleTestTaskData taskData;
        private final TaskContext taskContext;
        /**
         * The configured subdirectory is resolved against the task working directory, and every
         * pattern and report path below is relative to it.
         */
        private final File workDir;

        public Executor(final TaskContext taskContext)
        {
            this.taskContext = taskContext;
            buildLogger = taskContext.getBuildLogger();
            taskData = new GoogleTestTaskData(taskContext.getConfigurationMap());
            workDir = new File(taskContext.getWorkingDirectory(), taskData.getSubdirectory());
        }

        public TaskResult execute() throws TaskException
        {
            // In parse-only mode the pattern selects report files; otherwise it selects
            // executables.
            String pattern = taskData.getParseOnly() ? taskData.getOutputs() : taskData.getExecutables();
            LOG.info(buildLogger.addBuildLogEntry(new BuildOutputLogEntry(
                    "Searching '" + pattern + "' in '" + workDir.getAbsolutePath() + "'")));

            CurrentBuildResult buildResult = taskContext.getBuildContext().getBuildResult();

            String[] allTests = findFiles(workDir, pattern, taskData.getParseOnly() ? "" : "**/*.xml");
            // Only parse-only mode with outdated pickup turned off filters by timestamp;
            // executables are never filtered.
            String[] validTests =
                    taskData.getParseOnly() && !taskData.getPickupOutdatedFiles() ? removeOldTestFiles(workDir, allTests,
                                                                                                       buildResult.getTasksStartDate()) : allTests;
            LOG.info(buildLogger.addBuildLogEntry(new BuildOutputLogEntry("Number of test files found: " + validTests.length)));

            // The counts differ only when the timestamp filter dropped files.
            if (allTests.length != validTests.length)
            {
                LOG.info(buildLogger.addBuildLogEntry(
                        new BuildOutputLogEntry("Number of test files found (including outdated): " + allTests.length)));
            }

            if (validTests.length > 0)
            {
                // The interceptor is added before any job starts, so error entries logged from
                // worker threads (timeouts, failed runs, parse failures, job exceptions) are
                // collected for the check below.
                ErrorMemorisingInterceptor errorLines = new ErrorMemorisingInterceptor();
                buildLogger.getInterceptorStack().add(errorLines);

                try
                {
                    executeTestsInParallel(validTests);
                }
                catch (InterruptedException e)
                {
                    LOG.error(buildLogger.addErrorLogEntry("Task execution was interrupted."), e);
                    // An interrupted wait ends in a failed result rather than an exception.
                    return TaskResultBuilder.newBuilder(taskContext).failed().build();
                }
                finally
                {
                    // Later tasks of the build log to the same logger, so this run's interceptor leaves it.
                    buildLogger.getInterceptorStack().remove(errorLines);
                }

                if (!errorLines.getErrorStringList().isEmpty())
                {
                    buildResult.addBuildErrors(errorLines.getErrorStringList());

                    // The error entries are recorded on the build result first, then joined with
                    // "\r" into the exception message.
                    throw new TaskException("Failing the task due to errors:\r----------BEGIN----------\r" +
                                            String.join("\r", errorLines.getErrorStringList()) +
                                            "\r-----------END-----------");
                }
            }

            // This is also reached when no files were found, and then the outcome depends only on
            // the test results already collated.
            return TaskResultBuilder.newBuilder(taskContext).checkTestFailures().build();
        }

        void executeTestsInParallel(final String[] tests) throws InterruptedException
        {
            // Parse-only mode needs no environment and passes null; otherwise the configured
            // assignments string is split into a map.
            final Map<String, String> environment =
                    taskData.getParseOnly() ? null : environmentVariableAccessor.splitEnvironmentAssignments(taskData.getEnvironment(),
                                                                                                             false);

            if (null != environment && !environment.isEmpty())
            {
                LOG.info(buildLogger.addBuildLogEntry("Using extra environment: " + taskData.getEnvironment()));
            }

            // The caller only comes here with at least one file, so the pool size is never zero;
            // for example, 8 processors and 3 files give 3 threads.
            final ExecutorService executorService =
                    Executors.newFixedThreadPool(Math.min(Runtime.getRuntime().availableProcessors(), tests.length));
            final List<Future<?>> futures = new ArrayList<>(tests.length);

            for (final String test : tests)
            {
                final String fullTestPath = workDir.getAbsolutePath() + File.separator + test;

                // Each job captures its own relative name and full path; parse-only jobs parse the
                // file directly with no process output.
                Future<?> future = executorService.submit(() -> {
                    if (taskData.getParseOnly())
                    {
                        parseOutputFile(test, new File(fullTestPath), null);
                    }
                    else
                    {
                        runExecutable(test, fullTestPath, environment);
                    }
                });

                futures.add(future);
            }

            // Futures are awaited in submission order, and an exception from one job is logged as
            // an error without stopping the wait for the rest. That error entry later fails the
            // task through the interceptor.
            for (Future<?> future : futures)
            {
                try
                {
                    future.get();
                }
                catch (ExecutionException e)
                {
                    buildLogger.addErrorLogEntry("Test execution thread caught an exception:", e);
                    LOG.error("Test execution thread caught an exception:", e);
                }
                catch (InterruptedException e)
                {
                    // A stopped build ends the jobs and their test processes before it returns.
                    executorService.shutdownNow();
                    throw e;
                }
            }

            // Every future has already completed here, so the shutdown and wait return promptly.
            executorService.shutdown();
            executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        }

        void runExecutable(final String test, final String fullTestPath, final Map<String, String> environment)
        {
            LOG.info(buildLogger.addBuildLogEntry(new BuildOutputLogEntry("Started test: " + test)));

            // "bin/foo_test.exe" gives the report "bin/foo_test.xml" under workDir. Any old copy
            // is deleted first, so a run that writes no report cannot pick up a stale one.
            String outputFileName = FilenameUtils.removeExtension(test).concat(".xml");
            File outputFile = new File(workDir, outputFileName);
            outputFile.delete();

            // The "./" report path is resolved against workDir, which is also the process working
            // directory.
            List<String> commands = Arrays.asList(fullTestPath, "--gtest_output=xml:./" + outputFileName);
            StringProcessHandler processHandler = new StringProcessHandler();
            // A non-zero exit, which is usual when tests fail, is not treated as an error; test
            // failures come from the XML report instead.
            processHandler.setThrowOnNonZeroExit(false);

            ExternalProcessBuilder processBuilder =
                    new ExternalProcessBuilder().command(commands, workDir, TimeUnit.MINUTES.toMillis(taskData.getTimeout()))
                                                .env(environment)
                                                .handler(processHandler);
            ExternalProcess process = processBuilder.build();

            process.execute();

            ProcessException processException = process.getHandler().getException();

            // When the process fails, its report is not parsed; the error entry logged here later
            // fails the whole task.
            if (null != processException)
            {
                if (processException instanceof ProcessTimeoutException)
                {
                    LOG.error(
                            buildLogger.addErrorLogEntry("Test is timeouted (no output for " + taskData.getTimeout() + " minutes) : " +
                                                         test));
                }
                else
                {
                    LOG.error(buildLogger.addErrorLogEntry("Failed running test: " + test + ", " + processHandler.getException()));
                }

                return;
            }

            LOG.info(buildLogger.addBuildLogEntry(new BuildOutputLogEntry("Finished test: " + test)));

            parseOutputFile(test, outputFile, processHandler.getOutput());
        }

        void parseOutputFile(final String test, final File outputFile, @Nullable final String outputString)
        {
            // Only runs of an executable have output to log; parse-only jobs pass null.
            if (null != outputString)
            {
                StringBuilder testResultsLog = new StringBuilder();
                testResultsLog.append("Begin of test results for: ").append(test).append("\r");
                testResultsLog.append(convertNewLines(outputString));
                testResultsLog.append("End of test results for: ").append(test);

                LOG.info(buildLogger.addBuildLogEntry(testResultsLog.toString()));
            }

            // The file name (without extension) and the task description are joined by a comma,
            // for example "foo_test,Unit"; the parser then turns dots in the suffix into
            // underscores.
            StringBuilder suffix = new StringBuilder();

            if (taskData.getUseFileName())
            {
                suffix.append(FilenameUtils.removeExtension(test));
            }
            if (taskData.getUseTaskName())
            {
                if (0 != suffix.length())
                {
                    suffix.append(",");
                }

                suffix.append(taskContext.getUserDescription());
            }

            // The provider parses in its constructor, so parsing happens on this worker thread,
            // outside the lock.
            GoogleTestReportProvider provider = new GoogleTestReportProvider(outputFile, suffix.toString());

            if (null != provider.getException())
            {
                LOG.error(buildLogger.addErrorLogEntry("Failed to parse test results for: " + test + ", " + provider.getException()));
                return;
            }

            // Only collation is serialised, so parallel jobs never call the collation service at
            // the same time.
            synchronized (testCollationServiceLock)
            {
                testCollationService.collateTestResults(taskContext, provider);
            }
        }
    }

    /**
     * Both patterns are comma-separated Ant patterns resolved against workDir, and the returned
     * paths are relative to it; an empty exclude pattern excludes nothing in practice.
     */
    private static String[] findFiles(final File workDir, final String includePattern, final String excludePattern)
    {
        String[] includes = includePattern.split(",");
        String[] excludes = excludePattern.split(",");

        DirectoryScanner scanner = new DirectoryScanner();
        scanner.setBasedir(workDir);
        scanner.setIncludes(includes);
        scanner.setExcludes(excludes);
        scanner.scan();

        return scanner.getIncludedFiles();
    }

    private static String[] removeOldTestFiles(final File workDir, final String[] tests, final Date startDate)
    {
        // Moving the cutoff back by the filesystem timestamp resolution keeps files written just
        // before the start. For example, a start at 10:00:00.500 with 1000 ms resolution gives a
        // cutoff of 09:59:59.500.
        long startTime = startDate.getTime() - SystemProperty.FS_TIMESTAMP_RESOLUTION_MS.getTypedValue();
        List<String> out = new ArrayList<>();

        for (String test : tests)
        {
            File file = new File(workDir, test);

            // File.lastModified returns 0 for a missing file, so such an entry is dropped.
            if (file.lastModified() >= startTime)
            {
                out.add(test);
            }
        }

        return out.toArray(new String[0]);
    }

    /**
     * Text containing "\r\n" loses every "\n", so "a\r\nb" becomes "a\rb"; otherwise each "\n"
     * becomes "\r", so "a\nb" also becomes "a\rb".
     */
    private static String convertNewLines(final String str)
    {
        if (str.contains("\r\n"))
        {
            return str.replace("\n", ""); // "\r\n" -> "\r"
        }

        return str.replace("\n", "\r");
    }
}
