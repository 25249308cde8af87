package com.fenrador.bamboo.task.config;

import com.atlassian.bamboo.build.test.TestCollationService;
import com.atlassian.bamboo.process.EnvironmentVariableAccessor;
import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MyJavaConfig {
	@Bean
    public TestCollationService testCollationService() {
        return OsgiServices.importOsgiService(TestCollationService.class);
    }

	@Bean
    public EnvironmentVariableAccessor environmentVariableAccessor() {
        return OsgiServices.importOsgiService(EnvironmentVariableAccessor.class);
    }

    @Bean
    public I18nBeanFactory i18nBeanFactory() {
        return OsgiServices.importOsgiService(I18nBeanFactory.class);
    }
}
