package com.fenrador.bamboo.utils;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Asks the host's plugin licence manager, found through the bundle that loaded the given class,
 * whether the plugin has a valid licence. Each call asks again.
 */
public class LicenseChecker {

    private final Class<?> pluginClass;
    private final String productName;

    public LicenseChecker(Class<?> pluginClass, String productName) {
        this.pluginClass = pluginClass;
        this.productName = productName;
    }

    /**
     * Null only for a present, valid licence; otherwise a message that names the product.
     */
    public String getLicenseError() {
        final Bundle bundle = FrameworkUtil.getBundle(pluginClass);
        final BundleContext context = bundle == null ? null : bundle.getBundleContext();
        final ServiceReference<PluginLicenseManager> reference =
            context == null ? null : context.getServiceReference(PluginLicenseManager.class);
        final PluginLicenseManager licenseManager = reference == null ? null : context.getService(reference);
        if (licenseManager != null) {
            try {
                final Option<PluginLicense> license = licenseManager.getLicense();
                if (license.isDefined() && license.get().isValid()) {
                    return null;
                }
            } finally {
                context.ungetService(reference);
            }
        }
        return productName + ": no valid license";
    }
}
