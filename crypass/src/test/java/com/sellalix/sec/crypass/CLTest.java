/*
 * Runs the command-line class as a separate java process with the test's own class path and checks
 * its exit code, standard output and standard error. The password file is passed through the
 * environment variable CryptoUtils.STD_ENV_VAR. Encrypting and then decrypting the printed value
 * must give back the input. With no variable set, the test expects a clear-text marker; with bad
 * or missing arguments, it expects a usage message and exit code 1.
 */
package com.sellalix.sec.crypass;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs CL in a child JVM, as users run it, since the environment cannot be set in-process. */
class CLTest {

    @TempDir Path dir;

    @Test
    void encryptsWithPasswordFileAndDecryptsBack() throws Exception {
        // The trailing newline in the file is part of the case: the password must still
        // round-trip.
        Path pw = Files.writeString(dir.resolve("pw"), "s3cret-pass\n");
        Run enc = cl(pw, "--encrypt", "secret");
        assertThat(enc.code).isZero();
        assertThat(enc.out).startsWith("ENC(").endsWith(")");
        Run dec = cl(pw, "--decrypt", enc.out);
        assertThat(dec.out).isEqualTo("secret");
    }

    @Test
    void withoutVariableEncryptsAsClearText() throws Exception {
        assertThat(cl(null, "--encrypt", "secret").out).isEqualTo("CLEAR(secret)");
    }

    @Test
    void wrongArgumentsPrintHelpAndFail() throws Exception {
        Run r = cl(null, "--bogus", "secret");
        assertThat(r.code).isEqualTo(1);
        assertThat(r.err).contains("--decrypt|--encrypt");
        assertThat(cl(null).code).isEqualTo(1);
    }

    private record Run(int code, String out, String err) {}

    private static Run cl(Path pwFile, String... args) throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The first four slots hold the java binary, "-cp", the class path and the main class
        // name; the arguments are copied after them.
        String[] cmd = new String[args.length + 4];
        cmd[0] = java; cmd[1] = "-cp"; cmd[2] = System.getProperty("java.class.path");
        cmd[3] = CL.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // Removing the variable first keeps a value inherited from the test's own environment out
        // of the cases that pass no file.
        pb.environment().remove(CryptoUtils.STD_ENV_VAR);
        if (pwFile != null) pb.environment().put(CryptoUtils.STD_ENV_VAR, pwFile.toString());
        // Standard error goes to a file, so the child cannot block on a full error pipe while the
        // parent reads only standard output.
        File err = Files.createTempFile("cl", ".err").toFile();
        pb.redirectError(err);
        Process p = pb.start();
        // Output is read to its end before waiting, which keeps a full output pipe from stalling
        // the child; trim drops the closing newline.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // The assertion fails if the child has not exited within 30 seconds; exitValue is read
        // only after it has exited.
        assertThat(p.waitFor(30, TimeUnit.SECONDS)).isTrue();
        String errText = Files.readString(err.toPath());
        err.delete();
        return new Run(p.exitValue(), out, errText);
    }
}
