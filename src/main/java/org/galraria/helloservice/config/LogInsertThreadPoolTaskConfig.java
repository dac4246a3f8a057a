/*
 * Registers a thread pool bean named logInsertExecutor and initializes it before returning it. The
 * pool has 16 core threads, up to 128 threads and a 128-slot queue, and idle threads above the
 * core count are kept for 10 seconds.
 */
package org.galraria.helloservice.config;

import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@EnableAsync
public class LogInsertThreadPoolTaskConfig {
	// 核心线程数
	private static final int corePoolSize = 16;
	// 最大线程数
	private static final int maxPoolSize = 128;
	// 线程池维护线程所允许的空闲时间
	private static final int keepAliveTime = 10;
	// 缓存队列
	private static final int queueCapacity = 128;
	// 线程名前缀
	private static final String threadNamePrefix = "logInsert-";
	/**
	 * 日志插入线程池
	 */
	@Bean(value="logInsertExecutor")
	public ThreadPoolTaskExecutor logInsertExecutor(){
		ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
		executor.setCorePoolSize(corePoolSize);
		// A 17th concurrent task waits in the queue, and new threads beyond 16 are started only
		// once all 128 queue slots are taken.
		executor.setMaxPoolSize(maxPoolSize);
		executor.setQueueCapacity(queueCapacity);
		executor.setKeepAliveSeconds(keepAliveTime);
		executor.setThreadNamePrefix(threadNamePrefix);
		// With 128 threads busy and 128 tasks queued, further tasks run on the submitting thread
		// instead of being rejected.
		executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
		// 初始化线程
		executor.initialize();
		return executor;
	}

}
