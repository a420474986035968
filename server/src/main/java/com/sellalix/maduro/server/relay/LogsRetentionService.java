/*
 * Deletes local log files older than a retention period on a cron schedule, and is created only
 * when config.localLogs.path is set. init registers Runner with a CronTrigger; each run wraps
 * start in a tagged logging context. start turns the retention setting into a limit date, walks
 * the logs directory and deletes every entry whose path sorts at or before that date's folder,
 * then logs which day folders were removed. Logs are expected under year/month/day folders
 * matching DATE_FORMAT.
 */
package com.sellalix.maduro.server.relay;

import com.sellalix.maduro.server.MaduroContext;
import com.sellalix.maduro.server.logging.LoggingUtils;
import com.sellalix.maduro.server.util.FileUtil;

import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
@ConditionalOnProperty(name="config.localLogs.path")
public class LogsRetentionService {

    private static final Logger log = LoggerFactory.getLogger(LogsRetentionService.class);

    /**
     * Zero-padded fixed-width fields make the string order of day folder paths match date order.
     */
    public static final String DATE_FORMAT = "yyyy/MM/dd";
    private static final  char DEFAULT_RETENTION_CHAR = 'd';
    private static final  int DEFAULT_RETENTION_NUMBER = 1;
    private static final  String REGEX = "^\\d+[dwmy]$";

    private final ThreadPoolTaskScheduler executor;
    private final String cronExpression;
    private final String retentionTime;

    private final String logsPath;
    private final MaduroContext context;
    private static final String LOGS_RETENTION_OP_NAME = "purge-logs";

    public LogsRetentionService(MaduroContext context, ThreadPoolTaskScheduler executor,
                                String cronExpression, String retentionTime, String logsPath) {
        this.context = context;
        this.executor = executor;
        this.cronExpression = cronExpression;
        this.retentionTime = retentionTime;
        // Passed through FileUtil.appendSeparator because deleteFiles concatenates the formatted
        // date directly onto it.
        this.logsPath = FileUtil.appendSeparator(logsPath);
    }

    @Autowired
    public LogsRetentionService(MaduroContext context,
                                @Value("${config.localLogs.purge.cron:0 0 3 * * *}") String cronExpression,
                                @Value("${config.localLogs.retention.time:1d}") String retentionTime,
                                @Value("${config.localLogs.path}"  ) String logsPath) {
        this(context, createExecutor(), cronExpression, retentionTime, logsPath);
    }

    private LocalDate calculateLimitDate() {
        LocalDate localDate = LocalDate.now();
        int retentionNumber = DEFAULT_RETENTION_NUMBER;
        char retentionChar = DEFAULT_RETENTION_CHAR;
        // The setting is a count followed by d, w, m or y in either case, e.g. "2W" gives today
        // minus 2 weeks; blank or non-matching values fall back to 1 day. A count beyond int range
        // makes parseInt throw NumberFormatException out of start.
        if (StringUtils.hasText(retentionTime) && retentionTime.toLowerCase().matches(REGEX)) {
            retentionNumber = Integer.parseInt(retentionTime.substring(0, retentionTime.length() - 1));
            retentionChar = retentionTime.toLowerCase().charAt(retentionTime.length() - 1);
        }
        LocalDate limitDate = switch (retentionChar) {
            case 'w' -> localDate.minusWeeks(retentionNumber);
            case 'm' -> localDate.minusMonths(retentionNumber);
            case 'y' -> localDate.minusYears(retentionNumber);
            default -> localDate.minusDays(retentionNumber);
        };
        return limitDate;
    }

    private List<String> deleteFiles(LocalDate limitDate) {
        List<String> daysDeleted = new ArrayList<>();
        // Comparison is lexicographic on whole path strings: a day folder dated before the limit
        // sorts below this path and is removed with its files; the limit day's own files sort
        // above it because they extend it. Year and month folders up to the limit sort below it
        // and are removed only once empty.
        String maxDatePath = logsPath + limitDate.format(DateTimeFormatter.ofPattern(DATE_FORMAT));
        Path rootPath = Path.of(logsPath);
        int rootPathDepth = rootPath.getNameCount();
        try (Stream<Path> paths = Files.walk(rootPath)) {
            paths.filter(p -> !p.equals(rootPath))
                .filter(p -> p.toString().compareTo(maxDatePath) <= 0)
                .sorted(Comparator.reverseOrder())
                .forEach(p -> {
                    // Only deleted entries three levels below the root, the day folders, are
                    // reported, as year/month/day relative paths.
                    if (delete(p) && p.getNameCount() - rootPathDepth == 3) {
                        daysDeleted.add(p.subpath(rootPathDepth, p.getNameCount()).toString());
                    }
                });
        } catch (IOException e) {
            log.error("Error deleting old logs", e);
        }
        return daysDeleted;
    }

    private boolean delete(Path path) {
        try {
            Files.delete(path);
            if (log.isDebugEnabled()) {
                log.debug("{} was deleted", path);
            }
            return true;
        } catch (DirectoryNotEmptyException e) {
            //Ignore this exception, the folders will be deleted when the files inside their folders are deleted
            return false;
        } catch (IOException e) {
            log.error("File '{}' could not be deleted", path, e);
            return false;
        }
    }

    public void init() {
        log.info("Starting LogsRetention service...");
        // Spring's CronTrigger uses six fields starting with seconds, so the default fires at
        // 03:00:00 every day in the server's time zone; an invalid expression throws here.
        CronTrigger cronTrigger = new CronTrigger(cronExpression);
        executor.schedule(new Runner(), cronTrigger);
        log.info("Started LogsRetention service");
    }

    public void start(){
        log.info("Executing scheduled task to delete old logs ...");
        List<String> deletedDays = deleteFiles(calculateLimitDate());
        log.info("Number of days with logs deleted: {}", deletedDays.size());
        deletedDays.forEach(s -> log.info("Logs at '{}' were deleted", s));
        log.info("Scheduled task to delete old logs was executed");
    }

    public void stop() {
        log.info("Stopping LogsRetention service...");
        executor.shutdown();
    }

    private class Runner implements Runnable {
        @Override
        public void run() {
            LoggingUtils.logOperation(context.getHwdId(), LOGS_RETENTION_OP_NAME);
            start();
            LoggingUtils.cleanLoggingContext();
        }
    }

    private static ThreadPoolTaskScheduler createExecutor() {
        ThreadPoolTaskScheduler executor = new ThreadPoolTaskScheduler();
        executor.setPoolSize(2);
        executor.setThreadNamePrefix("ThreadPoolPurgeLogsScheduler");
        executor.initialize();
        return executor;
    }
}
