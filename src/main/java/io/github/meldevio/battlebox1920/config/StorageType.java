package io.github.meldevio.battlebox1920.config;

/**
 * Supported data storage backends.
 */
public enum StorageType {
    /**
     * Local SQLite database file.
     */
    SQLITE,

    /**
     * MySQL database backend.
     */
    MYSQL,

    /**
     * MariaDB database backend.
     */
    MARIADB,

    /**
     * PostgreSQL database backend.
     */
    POSTGRESQL
}
