package com.qihoo.wd.micropatch;

import com.sun.tools.attach.VirtualMachine;

public class Launcher {

    public Launcher(String pid, String agentJar, String agentArgs) throws Exception {
        this.attachAgent(pid, agentJar, agentArgs);
    }

    /**
     * Expects the pid, the agent jar path and the agent argument string. Missing arguments or
     * attach errors end silently.
     */
    public static void main(String[] args) {
        try {
            new Launcher(args[0], args[1], args[2]);

        } catch (Throwable e) {


        }
    }

    private void attachAgent(String pid, String agentJar, String agentArgs) throws Exception {

        VirtualMachine vm = null;

        try {
            vm = VirtualMachine.attach(pid);

            if (null != vm) {
                vm.loadAgent(agentJar, agentArgs);
            }

        } catch (Exception e) {

            // An error whose message contains "Non-numeric value found" is treated as success
            // instead of being rethrown.
            if (e.getMessage() != null && e.getMessage().contains("Non-numeric value found")) {
                return;
            }

            throw e;
        } finally {

            // Always detach so the attach connection to the target VM is released.
            if (null != vm) {
                vm.detach();
            }
        }

    }
}
