-- The program's database, loaded once as root: mysql -u root < db/schema.sql
CREATE DATABASE IF NOT EXISTS hipot;
CREATE USER IF NOT EXISTS 'hipot'@'%' IDENTIFIED BY 'hipot';
CREATE USER IF NOT EXISTS 'hipot'@'localhost' IDENTIFIED BY 'hipot';
GRANT ALL PRIVILEGES ON hipot.* TO 'hipot'@'%';
GRANT ALL PRIVILEGES ON hipot.* TO 'hipot'@'localhost';
USE hipot;

-- id orders the users by creation: the lowest is the primary account
CREATE TABLE IF NOT EXISTS users (
	id INT AUTO_INCREMENT UNIQUE,
	name VARCHAR(255) PRIMARY KEY,
	password VARCHAR(255) NOT NULL,
	level VARCHAR(16) NOT NULL,
	default_config VARCHAR(255) NOT NULL DEFAULT '',
	default_sequence VARCHAR(255) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS configurations (
	name VARCHAR(255) PRIMARY KEY,
	settings TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS sequences (
	name VARCHAR(255) PRIMARY KEY,
	series VARCHAR(16) NOT NULL,
	dut_model VARCHAR(255) NOT NULL DEFAULT '',
	switch_model VARCHAR(255) NOT NULL DEFAULT '',
	num_switches INT NOT NULL DEFAULT 0,
	tester_settings TEXT NOT NULL,
	dut_settings TEXT NOT NULL,
	report_settings LONGTEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS sequence_steps (
	sequence_name VARCHAR(255) NOT NULL,
	step_num INT NOT NULL,
	class_id VARCHAR(32) NOT NULL,
	settings TEXT NOT NULL,
	PRIMARY KEY (sequence_name, step_num)
);

CREATE TABLE IF NOT EXISTS results (
	result_id INT AUTO_INCREMENT PRIMARY KEY,
	timestamp BIGINT NOT NULL,
	series VARCHAR(16),
	instrument_settings TEXT,
	user_name VARCHAR(255),
	test_name VARCHAR(255),
	detail_level VARCHAR(32),
	include_step_heading_in_csv INT,
	dut_model VARCHAR(255),
	dut_sn VARCHAR(255),
	notes TEXT,
	tester_model VARCHAR(255),
	tester_serial VARCHAR(255),
	tester_version VARCHAR(255),
	sequence_status INT,
	banner LONGBLOB
);

CREATE TABLE IF NOT EXISTS result_steps (
	result_id INT NOT NULL,
	step_num INT NOT NULL,
	class_id VARCHAR(32),
	settings TEXT,
	step_status INT,
	steprslt TEXT,
	chart1 LONGTEXT,
	chart2 LONGTEXT,
	chart3 LONGTEXT,
	PRIMARY KEY (result_id, step_num)
);

CREATE TABLE IF NOT EXISTS default_banner (
	image LONGBLOB
);
