/*
 * Checks CommandGuard.check: null for commands that pass, and a message starting with "⛔ 已拦截破坏性命令"
 * for blocked ones. The blocked list covers deletions of root, home, storage and workspace, disk
 * writes, a fork bomb, mass kills, power commands and find-based deletes. The allowed list holds
 * near misses that must pass.
 */
package net.ai.mt.agent.terminal;

import static org.junit.Assert.*;

import org.junit.Test;

public class CommandGuardTest {

    @Test public void destructiveCommandsAreBlocked() {
        String[] blocked = {
            "rm -rf /", "rm -fr /*", "sudo rm -r -f ~", "cd / && rm -Rf \"$HOME\"", "ls; rm --recursive /sdcard",
            "rm -rf /storage/emulated/0", "/bin/rm -rf /workspace/*", "mkfs.ext4 /dev/sda1", "dd if=/dev/zero of=/dev/block/sda",
            "cat x > /dev/sda", ":(){ :|:& };:", "chmod -R 777 /", "kill -9 -1", "kill -s KILL -1", "killall proot",
            "pkill -f sh", "reboot", "busybox poweroff", "find / -name '*.log' -delete", "find / -exec rm {} \\;",
            "echo ok | FOO=1 rm -rf /etc",
        };
        for (String c : blocked) {
            String v = CommandGuard.check(c);
            assertNotNull(c, v);
            // The command is used as the assertion message so a failure names the case, and the
            // verdict must begin with the blocked prefix.
            assertTrue(v, v.startsWith("⛔ 已拦截破坏性命令"));
        }
    }

    @Test public void ordinaryCommandsPass() {
        String[] allowed = {
            null, "", "  ", "rm -rf build", "rm -rf /workspace/tmp", "rm -f /etc/motd.bak", "rm /", "ls -la /",
            "kill -9 1234", "kill -1 1234", "find /workspace -name x -delete", "dd if=a.img of=b.img",
            "echo 'rm -rf' > notes.txt", "pkill -f 'python3 server.py'", "chmod -R 755 /workspace/bin", "echo /dev/sda",
        };
        // Null, empty and blank input all pass, along with scoped deletes, a plain "rm /",
        // single-pid kills and quoted text.
        for (String c : allowed) assertNull(c, CommandGuard.check(c));
    }
}
