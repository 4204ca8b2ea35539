/*
 * Runs shell commands by starting sh, or su for root, writing each command to its standard input
 * followed by exit, and waiting for the exit code. When asked, it first reads standard output and
 * then standard error to their end. The standard output text reaches callers through
 * CommandResult.output.
 */
package com.melraro.android;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ShellUtils {

    public static CommandResult execute(String command, boolean runAsRoot) {
        return executeCommands(new String[]{command}, runAsRoot, true);
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public static CommandResult executeCommands(String[] commands, boolean runAsRoot, boolean needResultMsg) {
        // Stays -1 when no command is given or when an exception hits before waitFor returns.
        int result = -1;
        if (null == commands || commands.length == 0) {
            return new CommandResult(result, null, null);
        }

        Process process = null;
        BufferedReader successResult = null;
        BufferedReader errorResult = null;
        StringBuilder successMsg = null;
        StringBuilder errorMsg = null;
        DataOutputStream os = null;
        try {
            // If the binary cannot be started, exec throws IOException. It is caught below,
            // leaving result -1 and both messages null.
            process = Runtime.getRuntime().exec(runAsRoot ? "su" : "sh");
            os = new DataOutputStream(process.getOutputStream());
            for (String command : commands) {
                // Null entries are skipped, so an array of only nulls sends just exit.
                if (command != null) {
                    os.write(command.getBytes());
                    os.writeBytes("\n");
                    os.flush();
                }
            }

            // exit ends the shell, so the readLine loops reach end of stream and waitFor returns.
            os.writeBytes("exit\n");
            os.flush();

            // Output is read before waiting for the exit, so a command writing more than the pipe
            // buffer can hold doesn't block.
            if (needResultMsg) {
                successMsg = new StringBuilder();
                errorMsg = new StringBuilder();
                successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
                errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                String s;
                // Lines are appended without separators: output lines "a" then "b" become "ab".
                while ((s = successResult.readLine()) != null) {
                    successMsg.append(s);
                }
                while ((s = errorResult.readLine()) != null) {
                    errorMsg.append(s);
                }
            }
            result = process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (successResult != null) {
                    successResult.close();
                }
                if (errorResult != null) {
                    errorResult.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (process != null) {
                // Runs after a normal exit too, releasing the process in every case.
                process.destroy();
            }
        }
        // With needResultMsg false, both messages are null.
        return new CommandResult(result, successMsg == null ? null : successMsg.toString(), errorMsg != null ? errorMsg.toString() : null);
    }

    @SuppressWarnings("unused")
    public static class CommandResult {
        public String output;

        public CommandResult(int result, String successMsg, String errorMsg) {
            this.output = successMsg;
        }
    }
}
