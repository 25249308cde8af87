/*
 * Stand-in for Bamboo itself, the host that loads this plugin, doing Bamboo's part and no more:
 * it registers the services Bamboo hands to plugins, starts the plugin's Spring context from
 * META-INF/spring/*.xml, reads atlassian-plugin.xml and creates task and configurator classes
 * through that context, autowired. Commands: start, configure and run (see main).
 */
package host;

import com.atlassian.bamboo.build.BuildOutputLogEntry;
import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.build.logger.LogInterceptor;
import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.results.tests.TestResults;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskState;
import com.atlassian.bamboo.task.TaskTestResultsSupport;
import com.atlassian.bamboo.task.TaskType;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.v2.build.CurrentBuildResult;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilitySetManager;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BambooHost {
    public final CapabilitySetManager capabilitySetManager = HostServices.capabilitySetManager();
    public final GenericXmlApplicationContext context;
    private final Element plugin;
    private final Map<String, Element> taskTypes = new LinkedHashMap<>();

    /** Starts the plugin; the host offers every service but the ones named. */
    public BambooHost(final Class<?>... lackingServices) throws Exception {
        try (InputStream in = BambooHost.class.getResourceAsStream("/atlassian-plugin.xml")) {
            plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        final Properties i18n = new Properties();
        for (Element resource : elements(plugin, "resource")) {
            if ("i18n".equals(resource.getAttribute("type"))) {
                final String location = "/" + resource.getAttribute("location").replace('.', '/') + ".properties";
                try (InputStream in = BambooHost.class.getResourceAsStream(location)) {
                    i18n.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }
        }
        for (Element taskType : elements(plugin, "taskType")) {
            taskTypes.put(taskType.getAttribute("key"), taskType);
        }
        final Map<Class<?>, Object> services = HostServices.create(i18n, capabilitySetManager);
        // Bamboo has no such switch; a service named here stays unregistered, so a mandatory
        // import of it fails at once and an optional one waits out its timeout on each call.
        services.keySet().removeAll(Arrays.asList(lackingServices));
        OsgiServices.registerServices(services);
        context = new GenericXmlApplicationContext("classpath*:META-INF/spring/*.xml");
    }

    private static List<Element> elements(final Element parent, final String tagName) {
        final NodeList nodes = parent.getElementsByTagName(tagName);
        final List<Element> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    public List<String> taskKeys() {
        return new ArrayList<>(taskTypes.keySet());
    }

    public TaskType createTask(final String taskKey) throws ClassNotFoundException {
        return (TaskType) create(taskTypes.get(taskKey).getAttribute("class"));
    }

    public AbstractTaskConfigurator createConfigurator(final String taskKey) throws ClassNotFoundException {
        return (AbstractTaskConfigurator) create(elements(taskTypes.get(taskKey), "configuration").get(0).getAttribute("class"));
    }

    private Object create(final String className) throws ClassNotFoundException {
        // Each class comes from this host's own class path and is built by the one shared Spring
        // context, whereas Bamboo loads every plugin into its own OSGi bundle.
        return context.getAutowireCapableBeanFactory().createBean(Class.forName(className), AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
    }

    /** One execution of a saved task, as a job of a build runs it. */
    public static class Run {
        public final PrintingBuildLogger logger = new PrintingBuildLogger();
        public final CurrentBuildResult buildResult = new CurrentBuildResult(new Date());
        public TaskResult result;
        public TaskException exception;
    }

    public Run run(final String taskKey, final File workingDirectory, final Map<String, String> configuration,
                   final String description) throws ClassNotFoundException {
        final TaskType task = createTask(taskKey);
        final Run run = new Run();
        // This context answers only these five members; the one Bamboo passes also carries runtime
        // task data, the task's id and finalising state, among others.
        final TaskContext taskContext = new TaskContext() {
            public Map<String, String> getConfigurationMap() {
                return configuration;
            }

            public File getWorkingDirectory() {
                return workingDirectory;
            }

            public BuildLogger getBuildLogger() {
                return run.logger;
            }

            public BuildContext getBuildContext() {
                // The build context here exposes nothing but the run's build result, so the plugin
                // sees no plan, variables or other job data.
                return () -> run.buildResult;
            }

            public String getUserDescription() {
                return description;
            }
        };
        try {
            run.result = task.execute(taskContext);
        } catch (TaskException e) {
            run.exception = e;
        }
        return run;
    }

    /** Prints every entry, errors marked, and hands it to the interceptors. */
    public static class PrintingBuildLogger implements BuildLogger {
        public final List<String> entries = Collections.synchronizedList(new ArrayList<>());
        private final List<LogInterceptor> interceptors = new CopyOnWriteArrayList<>();

        public String addBuildLogEntry(final BuildOutputLogEntry entry) {
            return write(entry, false);
        }

        public String addBuildLogEntry(final String text) {
            return write(new BuildOutputLogEntry(text), false);
        }

        public String addErrorLogEntry(final String text) {
            return write(new BuildOutputLogEntry(text), true);
        }

        public String addErrorLogEntry(final String text, final Throwable throwable) {
            return addErrorLogEntry(throwable == null ? text : text + " " + throwable);
        }

        public List<LogInterceptor> getInterceptorStack() {
            return interceptors;
        }

        private String write(final BuildOutputLogEntry entry, final boolean error) {
            final String line = (error ? "ERROR " : "") + entry.getLog();
            entries.add(line);
            System.out.println(line.replace('\r', '\n'));
            for (LogInterceptor interceptor : interceptors) {
                if (error) {
                    interceptor.interceptError(entry);
                } else {
                    interceptor.intercept(entry);
                }
            }
            return entry.getLog();
        }
    }

    private static Map<String, String> keyValues(final String[] args, final int from) {
        final Map<String, String> values = new LinkedHashMap<>();
        for (String arg : Arrays.copyOfRange(args, from, args.length)) {
            final int equals = arg.indexOf('=');
            values.put(equals < 0 ? arg : arg.substring(0, equals), equals < 0 ? "" : arg.substring(equals + 1));
        }
        return values;
    }

    private void printStart() throws ClassNotFoundException {
        System.out.println("Plugin " + plugin.getAttribute("key") + " (" + plugin.getAttribute("name") + ") "
                + elements(plugin, "version").get(0).getTextContent());
        for (String key : taskKeys()) {
            final AbstractTaskConfigurator configurator = createConfigurator(key);
            System.out.println("Task type " + key + ": task " + taskTypes.get(key).getAttribute("class") + ", configurator "
                    + configurator.getClass().getName() + ", produces test results: " + (configurator instanceof TaskTestResultsSupport
                    && ((TaskTestResultsSupport) configurator).taskProducesTestResults(Collections::emptyMap)));
        }
        System.out.println("Beans: " + String.join(", ", context.getBeanDefinitionNames()));
        System.out.println("Server capabilities: " + capabilitySetManager.getSharedLocalCapabilitySet().getCapabilities());
    }

    private void printConfigure(final String taskKey, final Map<String, String> form) throws ClassNotFoundException {
        final AbstractTaskConfigurator configurator = createConfigurator(taskKey);
        final Map<String, Object> createContext = new LinkedHashMap<>();
        configurator.populateContextForCreate(createContext);
        System.out.println("Create screen: " + createContext);
        final ActionParametersMap params = new ActionParametersMap(form);
        final ErrorCollection errors = new ErrorCollection();
        configurator.validate(params, errors);
        errors.getFieldErrors().forEach((field, message) -> System.out.println("Field error " + field + ": " + message));
        errors.getErrorMessages().forEach(message -> System.out.println("Error: " + message));
        final Map<String, String> configuration = configurator.generateTaskConfigMap(params, null);
        System.out.println("Saved configuration: " + configuration);
        final Map<String, Object> editContext = new LinkedHashMap<>();
        configurator.populateContextForEdit(editContext, () -> configuration);
        System.out.println("Edit screen: " + editContext);
    }

    private static void printRun(final Run run) {
        final CurrentBuildResult result = run.buildResult;
        for (Set<TestResults> tests : List.of(result.getSuccessfulTestResults(), result.getFailedTestResults(), result.getSkippedTestResults())) {
            for (TestResults test : tests) {
                System.out.println("Test " + test.getClassName() + " :: " + test.getMethodName() + " " + test.getState());
                test.getErrors().forEach(error -> System.out.println("    " + error.getContent().trim().replace('\r', '\n')));
            }
        }
        System.out.println("Passed: " + result.getSuccessfulTestResults().size() + ", failed: " + result.getFailedTestResults().size()
                + ", skipped: " + result.getSkippedTestResults().size());
        System.out.println(run.exception != null ? "Task failed: " + run.exception.getMessage().replace('\r', '\n')
                : "Task state: " + run.result.getTaskState());
    }

    /**
     * start | configure TASKKEY [key=value...] | run TASKKEY WORKINGDIRECTORY [key=value...] [description=...]
     */
    public static void main(final String[] args) throws Exception {
        final String command = args.length == 0 ? "" : args[0];
        final int argumentsNeeded = command.equals("start") ? 1 : command.equals("configure") ? 2 : command.equals("run") ? 3 : Integer.MAX_VALUE;
        if (args.length < argumentsNeeded) {
            System.err.println("Usage: start | configure <taskKey> [key=value...] | run <taskKey> <workingDirectory> [key=value...] [description=...]");
            System.exit(2);
        }
        final BambooHost host = new BambooHost();
        boolean succeeded = true;
        if (command.equals("start")) {
            host.printStart();
        } else if (command.equals("configure")) {
            host.printConfigure(args[1], keyValues(args, 2));
        } else {
            final Map<String, String> configuration = keyValues(args, 3);
            final String description = configuration.remove("description");
            final Run run = host.run(args[1], new File(args[2]), configuration, description == null ? "" : description);
            printRun(run);
            succeeded = run.result != null && run.result.getTaskState() == TaskState.SUCCESS;
        }
        host.context.close();
        System.exit(succeeded ? 0 : 1);
    }
}
