/*
 * Runs both timer beans through the same assertions. Each task points at an Echo method, so every
 * run shows up in Echo.kCalls, which awaitCall drains. The last test finds the container's
 * scheduled slmTick timer, checks its schedule, and fires it by hand to check the metrics file it
 * appends to.
 */
package norvora.util;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import norvora.util.invoke.TimerMethod;
import norvora.util.timer.TimerTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;

import org.apache.openejb.core.timer.EjbTimerServiceImpl;
import org.apache.openejb.core.timer.TimerData;
import org.apache.openejb.loader.SystemInstance;
import org.apache.openejb.spi.ContainerSystem;
import org.junit.Test;

/** Timed tasks on JDETimer and SLMTimer, and the weekly licence-metric tick. */
public class TimerTest {

  /** Waits up to ten seconds for the call, passing over others (a failed task's retry). */
  private static void awaitCall(final String call) throws InterruptedException {
    // next starts empty, so at least one poll happens. Any call that does not match is thrown
    // away.
    for (String next = ""; !call.equals(next); ) {
      next = Echo.kCalls.poll(10, SECONDS);
      // poll returns null after ten seconds with nothing queued, so this fails with the awaited
      // call as its message.
      assertNotNull(call, next);
    }
  }

  private static void assertRunsAndLooksAfterTasks(final TimerMethod timer) throws Exception {
    // The queue is static, so calls left over from an earlier test would otherwise be taken for
    // this one's.
    Echo.kCalls.clear();
    final long id = timer.startTask(100, 100, new TimerTask("ticks", "norvora.util.Echo.record",
        "tick", "timeruser", null));
    // The tick is awaited twice, which shows the task repeats and runs as the user named in the
    // task, timeruser.
    awaitCall("timeruser:tick");
    awaitCall("timeruser:tick");
    assertArrayEquals(new long[] {id}, timer.getAllTimerIDs());
    // Details can be found by name with id 0, or by id with a null name, as the next line shows.
    // Both must point at the same task.
    assertEquals(id, timer.getTimerDetails("ticks", 0)[0].taskID);
    assertEquals("ticks", timer.getTimerDetails(null, id)[0].name);
    timer.cancel(null, id);
    assertEquals(0, timer.getTimerDetails(null, id).length);

    timer.startTaskAtTime(new Date(System.currentTimeMillis() + 100), new TimerTask("once",
        "norvora.util.Echo.record", "at", "timeruser", null));
    awaitCall("timeruser:at");
    timer.startTask(60000, new TimerTask("later", "norvora.util.Echo.record", "x", null, null));
    timer.startTask(60000, 1000, new TimerTask("other", "norvora.util.Echo.record", "x", null,
        null));
    // Cancelling by name removes only "later". "once" has already fired, so "other" is the one
    // timer left.
    timer.cancel("later", 0);
    assertEquals(0, timer.getTimerDetails("later", 0).length);
    assertEquals(1, timer.getAllTimerIDs().length);
    timer.stopAllTimers();
    assertEquals(0, timer.getAllTimerIDs().length);

    // The last task argument names Echo as the error handler, so its failure reaches
    // Echo.handleError.
    timer.startTask(100, new TimerTask("failing", "norvora.util.Echo.insertAndFail", null, null,
        "norvora.util.Echo"));
    // awaitCall skips any extra runs, so a retry of the failed task does not break the wait.
    awaitCall("error:failing:failed after the insert");
    // Zero rows deleted shows the task's insert was rolled back along with its failure.
    assertEquals(0, Server.sql("DELETE FROM users WHERE user_name = 'rolledback'"));
  }

  @Test
  public void jdeTimerRunsAndLooksAfterTasks() throws Exception {
    assertRunsAndLooksAfterTasks(Server.lookup("JDETimerRemote", TimerMethod.class));
  }

  @Test
  public void slmTimerRunsAndLooksAfterTasks() throws Exception {
    assertRunsAndLooksAfterTasks(Server.lookup("SLMTimerRemote", TimerMethod.class));
  }

  @Test
  public void theWeeklyTickRecordsTheUserCountUnlessDisabled() throws Exception {
    // Boots the container if no earlier test has, since the SystemInstance lookup below needs it.
    Server.context(null, null);
    final EjbTimerServiceImpl timers = (EjbTimerServiceImpl) SystemInstance.get()
        .getComponent(ContainerSystem.class).getBeanContext("SLMTimer").getEjbTimerService();
    final TimerData tick = timers.getTimerStore().getTimers("SLMTimer").stream()
        .filter(timer -> timer.getTimeoutMethod().getName().equals("slmTick")).findFirst().get();
    // The schedule must fire on Sunday at hour 3, compared as "Sun 3".
    assertEquals("Sun 3", tick.getTimer().getSchedule().getDayOfWeek() + " "
        + tick.getTimer().getSchedule().getHour());
    System.setProperty("norvora.license.metric.dir", "target/metrics");
    final Path metrics = Paths.get("target/metrics/license-metrics.txt");
    // Starting with no file means the two ticks below write exactly two lines.
    Files.deleteIfExists(metrics);
    // ejbTimeout fires the tick at once, without waiting for its schedule.
    timers.ejbTimeout(tick);
    timers.ejbTimeout(tick);
    final List<String> lines = Files.readAllLines(metrics);
    final int users = Server.sql("UPDATE users SET user_type = user_type");
    assertEquals(true, lines.get(1).endsWith(" users=" + users));
    // The second word of the first line must equal the first word of the second, so each line
    // picks up where the one before it ended.
    assertEquals(lines.get(0).split(" ")[1], lines.get(1).split(" ")[0]);
    System.setProperty("norvora.license.metric.logger.disabled", "true");
    timers.ejbTimeout(tick);
    // The property is cleared right after the tick so later ticks log again. The file must still
    // have two lines, because the disabled tick wrote nothing.
    System.clearProperty("norvora.license.metric.logger.disabled");
    assertEquals(2, Files.readAllLines(metrics).size());
  }
}
