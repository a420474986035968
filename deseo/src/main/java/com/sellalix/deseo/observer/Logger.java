/*
 * Forwards internal events and periodic statistics to a syslog destination. Events are sent at
 * once with their severity; statistics are merged per accumulation key in a shared map, and when a
 * period is set a single-thread scheduler drains and sends that map every period milliseconds. A
 * send failure caused by an IllegalStateException marks the syslog broken, and while marked,
 * events and statistics are dropped. Closing stops the scheduler, flushes pending statistics, then
 * closes the syslog.
 */
package com.sellalix.deseo.observer;

import com.sellalix.deseo.exception.CouldNotCloseException;
import com.sellalix.deseo.exception.CouldNotSendException;
import com.sellalix.deseo.internal.utils.ExecutorServiceShutter;
import com.sellalix.deseo.syslog.Syslog;
import com.sellalix.deseo.syslog.SyslogConfig;
import com.sellalix.deseo.syslog.SyslogSeverity;
import com.sellalix.deseo.syslog.SyslogUri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class Logger implements SyslogObserver {
  private static final SyslogSeverity STATISTICS_MSG_SEVERITY = SyslogSeverity.INFO;

  final Syslog syslog;
  private final String uri;
  /**
   * Volatile because both the scheduler thread and caller threads write and read it.
   */
  volatile boolean syslogIsBroken = false;
  private final SyslogSeverity minimumSeverity;
  private final int statisticsPeriod;
  private final Map<String, Statistics> statisticsByAccumulationId;

  ScheduledExecutorService statisticsLoggerExecutor = null;
  ScheduledFuture<?> statisticsLoggerFuture = null;

  public Logger(
      SyslogSeverity minimumSeverity,
      int statisticsPeriod,
      String uri,
      @Nullable SyslogConfig config) {
    syslog = new Syslog(uri, config);
    this.uri = uri;
    this.minimumSeverity = minimumSeverity;
    this.statisticsPeriod = statisticsPeriod;
    statisticsByAccumulationId = new HashMap<>();

    // A period of zero or less disables both the periodic logging and the final flush in close.
    if (statisticsPeriod > 0) {
      statisticsLoggerExecutor = Executors.newSingleThreadScheduledExecutor();
      statisticsLoggerFuture =
          statisticsLoggerExecutor.scheduleAtFixedRate(
              new StatisticsLogger("Statistics logger"),
              statisticsPeriod,
              statisticsPeriod,
              TimeUnit.MILLISECONDS);
    }
  }

  public Logger(SyslogSeverity minimumSeverity, int statisticsPeriod, String uri) {
    this(minimumSeverity, statisticsPeriod, uri, null);
  }

  @Override
  public SyslogSeverity minimumSeverity() {
    return minimumSeverity;
  }

  @Override
  public int statisticsPeriod() {
    return statisticsPeriod;
  }

  @Override
  public void onInternalEvent(SyslogSeverity severity, InternalEvent event) {
    if (syslogIsBroken) {
      return;
    }

    try {
      syslog.send(event.formattedMessage(severity), severity, null, event.tag(), null, null);
    } catch (CouldNotSendException cnse) {
      syslogIsBroken = isSyslogBrokenAfterException(cnse);
    }
  }

  @Override
  public void onStatistics(Statistics stats) {
    if (syslogIsBroken) {
      return;
    }

    // Locked because the scheduler thread swaps entries in the same HashMap.
    synchronized (statisticsByAccumulationId) {
      var accumulatedStats =
          statisticsByAccumulationId.computeIfAbsent(
              stats.accumulationKey(), k -> stats.createOneOfMyType());
      if (stats.isFinished()) {
        accumulatedStats.finish();
      } else {
        accumulatedStats.accumulate(stats);
      }
    }
  }

  @Override
  public Map<String, String> presentationAttributes() {
    return Map.of("uri", new SyslogUri(uri).maskedUri());
  }

  @Override
  public void close() throws CouldNotSendException, CouldNotCloseException {
    // The flush comes after stopping the scheduler and before closing the syslog, which it still
    // needs for sending.
    shutdownStatisticsLoggerExecutor();
    logPendingStatistics();

    syslog.close();
  }

  /**
   * An interrupted send restores the thread's interrupt flag and is not treated as broken; only an
   * IllegalStateException cause marks the syslog broken.
   */
  private boolean isSyslogBrokenAfterException(CouldNotSendException cnse) {
    var cause = cnse.getCause();

    if (cause instanceof InterruptedException) {
      Thread.currentThread().interrupt();
      return false;
    }

    return cause instanceof IllegalStateException;
  }

  private void logPendingStatistics() {
    if (statisticsPeriod > 0) {
      var pendingStatisticsLogger = new StatisticsLogger();
      pendingStatisticsLogger.run();
    }
  }

  public String uri() {
    return uri;
  }

  private class StatisticsLogger implements Runnable {
    private final String threadName;

    public StatisticsLogger() {
      threadName = "";
    }

    public StatisticsLogger(String threadName) {
      this.threadName = threadName;
    }

    @Override
    public void run() {
      // Only the scheduled instance renames its thread; the flush from close passes no name and
      // keeps the caller's thread name.
      if (!threadName.isEmpty()) {
        Thread.currentThread().setName(threadName);
      }

      if (syslogIsBroken) {
        return;
      }

      int numStatistics = statisticsByAccumulationId.size();
      if (numStatistics < 1) {
        return;
      }

      List<Statistics> accumulatedInPeriod = new ArrayList<>(numStatistics);
      synchronized (statisticsByAccumulationId) {
        for (var entry : statisticsByAccumulationId.entrySet()) {
          // Under the lock each entry is swapped for a fresh empty one of its type and the old one
          // collected, so the period's totals are sent without holding the lock and new statistics
          // start from zero.
          accumulatedInPeriod.add(
              statisticsByAccumulationId.replace(entry.getKey(), entry.getValue().createOneOfMyType()));
        }
      }

      for (var statistics : accumulatedInPeriod) {
        try {
          syslog.send(
              statistics.formattedMessage(),
              STATISTICS_MSG_SEVERITY,
              null,
              statistics.tag(),
              null,
              null);
        } catch (CouldNotSendException cnse) {
          syslogIsBroken = isSyslogBrokenAfterException(cnse);
        }
      }
    }
  }

  private void shutdownStatisticsLoggerExecutor() {
    // Both are set only when the statistics period was positive.
    if (statisticsLoggerExecutor != null && statisticsLoggerFuture != null) {
      ExecutorServiceShutter.shutdownSchedulerExecutorService(
          statisticsLoggerExecutor, statisticsLoggerFuture, 500L);
    }
  }
}
