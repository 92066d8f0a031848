/*
 * Configures the thread pools. configureTasks gives @Scheduled methods their own scheduler,
 * taskExecutor serves @Async calls, monitoringScheduler is a separate pool for monitoring jobs,
 * and a thread-per-task executor is capped at five concurrent tasks. Pool and queue sizes come
 * from properties with the defaults shown.
 */
package com.branovia.config;

import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration
@EnableScheduling
@EnableAsync
public class TaskSchedulerConfig implements SchedulingConfigurer {

  @Value("${system.scheduler.monitoring.pool-size:3}")
  private int MONITORING_POOL_SIZE;

  @Value("${system.scheduler.general.pool-size:7}")
  private int SCHEDULER_POOL_SIZE;

  @Value("${system.task-executor.pool-size.core:7}")
  private int EXECUTOR_CORE_POOL_SIZE;

  @Value("${system.task-executor.pool-size.max:15}")
  private int EXECUTOR_MAX_POOL_SIZE;

  @Value("${system.task-executor.queue-size:20}")
  private int EXECUTOR_QUEUE_SIZE;

  @Override
  public void configureTasks(ScheduledTaskRegistrar scheduledTaskRegistrar) {
    // Built by hand rather than as a bean, so initialize must be called here before the registrar
    // can use it.
    ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
    threadPoolTaskScheduler.setPoolSize(SCHEDULER_POOL_SIZE);
    threadPoolTaskScheduler.setThreadNamePrefix("taskScheduler-");
    threadPoolTaskScheduler.initialize();
    scheduledTaskRegistrar.setTaskScheduler(threadPoolTaskScheduler);
  }

  // Async task executor
  @Bean
  public ThreadPoolTaskExecutor taskExecutor() {
    // The bean name taskExecutor is the one @EnableAsync looks for by default. With the defaults,
    // 7 core threads start first, the next 20 tasks queue, and then up to 8 more threads start;
    // the 36th concurrent task runs on the submitting thread.
    ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutor();
    taskExecutor.setThreadNamePrefix("taskExecutor-");
    taskExecutor.setCorePoolSize(EXECUTOR_CORE_POOL_SIZE);
    taskExecutor.setMaxPoolSize(EXECUTOR_MAX_POOL_SIZE);
    // Wait for at most n task before creating a new thread
    taskExecutor.setQueueCapacity(EXECUTOR_QUEUE_SIZE);
    // if the pool and queue are full, prevent the creation of new threads
    // and get the current Thread to do the task.
    taskExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
    taskExecutor.initialize();
    return taskExecutor;
  }

  @Bean
  public ThreadPoolTaskScheduler monitoringScheduler() {
    // Kept apart from the @Scheduled pool, which configureTasks sets explicitly, so monitoring
    // tasks run on their own three threads by default.
    ThreadPoolTaskScheduler monitoringSchedulerPool = new ThreadPoolTaskScheduler();
    monitoringSchedulerPool.setPoolSize(MONITORING_POOL_SIZE);
    monitoringSchedulerPool.setThreadNamePrefix("monitoring-");
    monitoringSchedulerPool.initialize();

    return monitoringSchedulerPool;
  }

  @Bean
  public SimpleAsyncTaskExecutor azureDeviceAuthPollingExecutor() {
    SimpleAsyncTaskExecutor azureTaskExecutor = new SimpleAsyncTaskExecutor("azureTaskExecutor-");
    // Starts a new thread for each task; once five are running, further submissions block until
    // one ends.
    azureTaskExecutor.setConcurrencyLimit(5);
    return azureTaskExecutor;
  }
}
