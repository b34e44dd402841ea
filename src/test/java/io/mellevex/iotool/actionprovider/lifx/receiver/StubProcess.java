/*
 * Starts a separate JVM on the given source file and arguments, and collects everything it prints,
 * stdout and stderr together, on a queue that a daemon thread fills line by line. await and
 * linesWithin both take from that one queue, so a line consumed by one is never seen by the other.
 */
package io.mellevex.iotool.actionprovider.lifx.receiver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Runs a stand-in of stubs/ as its own process and hands its output lines to the test. */
final class StubProcess {

  private final Process process;
  private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

  StubProcess(String... args) throws IOException {
    List<String> command = new ArrayList<>();
    // Uses the java launcher of the JVM running the tests; the first argument is a .java file run
    // straight from source.
    command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
    command.addAll(Arrays.asList(args));
    process = new ProcessBuilder(command).redirectErrorStream(true).start();
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        for (String line; (line = in.readLine()) != null; ) lines.add(line);
      } catch (IOException e) {
        // the stand-in has ended
      }
    });
    // A daemon reader does not keep the test JVM alive after the process ends.
    reader.setDaemon(true);
    reader.start();
  }

  /** The next line that starts with the prefix, skipping others; fails after 20 s. */
  String await(String prefix) throws InterruptedException {
    // One 20 s deadline covers the whole wait, not each line; once it passes, poll gets a
    // non-positive timeout and returns null at once if the queue is empty, which ends in the
    // AssertionError.
    long end = System.currentTimeMillis() + 20000;
    for (String line; (line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
      if (line.startsWith(prefix)) return line;
    }
    throw new AssertionError("no line starting with " + prefix);
  }

  /** The lines printed within the given time. */
  List<String> linesWithin(long millis) throws InterruptedException {
    // Sleeps first and then drains everything queued, including lines printed before the call; a
    // value of 0 just clears the backlog.
    Thread.sleep(millis);
    List<String> out = new ArrayList<>();
    lines.drainTo(out);
    return out;
  }

  void stop() {
    process.destroy();
  }
}
