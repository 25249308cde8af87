/* Stand-in for the Atlassian plugin licensing API (UPM): interfaces only, as the host's licence service is never there. */
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseManager {
    Option<PluginLicense> getLicense();
}
