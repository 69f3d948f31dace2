-- The users who may log in. password: the SHA-256 hash of the password in 64 lower-case hex digits.
-- user_type: INTERNAL, or the name of an external user type.
CREATE TABLE IF NOT EXISTS users (
  user_name VARCHAR(128) PRIMARY KEY,
  user_type VARCHAR(32) DEFAULT 'INTERNAL' NOT NULL,
  password VARCHAR(64) NOT NULL
);
