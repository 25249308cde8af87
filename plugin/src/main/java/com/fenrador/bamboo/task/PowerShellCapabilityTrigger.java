/*
 * Scans the PATH directories for a PowerShell executable when constructed and, on a hit, adds its
 * absolute path under CAPABILITY_KEY to the shared local capability set and saves that set; when
 * nothing is found, the set is neither changed nor saved.
 */
package com.fenrador.bamboo.task;

import com.atlassian.bamboo.v2.build.agent.capability.CapabilityImpl;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilitySet;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilitySetManager;

import java.io.File;

/**
 * Created on the Bamboo server only: registers the PowerShell found on the server's PATH (pwsh
 * first, then powershell) as a capability of the shared local capability set.
 */
public class PowerShellCapabilityTrigger {

    static final String CAPABILITY_KEY = "system.builder.powershell.PowerShell";

    public PowerShellCapabilityTrigger(CapabilitySetManager capabilitySetManager) {
        // Names are the outer loop, so a pwsh in the last PATH directory beats a powershell in the
        // first; return ends the search at the first hit.
        for (String name : new String[] {"pwsh", "powershell"}) {
            final File executable = findOnPath(name);
            if (executable != null) {
                final CapabilitySet capabilitySet = capabilitySetManager.getSharedLocalCapabilitySet();
                capabilitySet.addCapability(new CapabilityImpl(CAPABILITY_KEY, executable.getAbsolutePath()));
                capabilitySetManager.saveCapabilitySet(capabilitySet);
                return;
            }
        }
    }

    private static File findOnPath(String name) {
        final String path = System.getenv("PATH");
        // An unset PATH gives an empty loop and a null result.
        for (String dir : path == null ? new String[0] : path.split(File.pathSeparator)) {
            for (String fileName : new String[] {name, name + ".exe"}) {
                final File file = new File(dir, fileName);
                if (file.isFile() && file.canExecute()) {
                    return file;
                }
            }
        }
        return null;
    }
}
