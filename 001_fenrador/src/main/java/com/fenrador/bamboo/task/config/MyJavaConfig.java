package com.fenrador.bamboo.task.config;

import com.atlassian.bamboo.credentials.CredentialsAccessor;
import com.atlassian.bamboo.security.EncryptionService;
import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;

import java.time.Duration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MyJavaConfig {

  private static final Duration OPTIONAL_TIMEOUT = Duration.ofSeconds(2);

  @Bean
  public EncryptionService encryptionService() {
    return OsgiServices.importOsgiService(EncryptionService.class);
  }

  @Bean
  public I18nBeanFactory i18nBeanFactory() {
    return OsgiServices.importOsgiService(I18nBeanFactory.class);
  }

  @Bean
  public CredentialsAccessor credentialsAccessor() {
    return OsgiServices.importOsgiService(CredentialsAccessor.class);
  }  
}
