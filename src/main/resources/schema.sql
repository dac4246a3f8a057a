CREATE TABLE IF NOT EXISTS strategy (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    service_name VARCHAR(255) NOT NULL,
    timepoint BIGINT NOT NULL,
    strategy TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS recovery (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    recovery_time BIGINT,
    service VARCHAR(255),
    recovery_start_time BIGINT,
    recovery_end_time BIGINT
);

CREATE TABLE IF NOT EXISTS fault_pattern (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    service_name VARCHAR(255),
    time BIGINT,
    fault_rate DOUBLE,
    fault_count BIGINT,
    count BIGINT
);

CREATE TABLE IF NOT EXISTS service_state (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    end_time BIGINT,
    service_name VARCHAR(255),
    qps DOUBLE,
    rt DOUBLE,
    r DOUBLE
);

CREATE TABLE IF NOT EXISTS sampled_service_state LIKE service_state;

CREATE TABLE IF NOT EXISTS temp_logs (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    req_id BIGINT,
    service_name VARCHAR(255),
    calling_time BIGINT,
    execute_time BIGINT,
    log_detail BIGINT,
    end_time BIGINT,
    end_time_seconds BIGINT,
    end_time_100mills BIGINT
);

CREATE TABLE IF NOT EXISTS calling_logs (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    req_id BIGINT,
    invoker VARCHAR(255),
    invokee VARCHAR(255),
    calling_time BIGINT
);
