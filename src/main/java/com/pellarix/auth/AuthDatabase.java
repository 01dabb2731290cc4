/*
 * Stores auth accounts in one SQL table through a HikariCP pool backed by MySQL, MariaDB or
 * SQLite. initialize must run first: it closes any earlier pool, opens the configured backend,
 * falls back to SQLite if another backend fails, and then creates or migrates the schema. Each
 * query method borrows one pooled connection per call and throws SQLException while no pool is
 * open. Rows are keyed by the account UUID, and the write methods report success as exactly one
 * affected row.
 */
package com.pellarix.auth;

import com.pellarix.PellaRixPlugin;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

public final class AuthDatabase {
    private static final String TABLE_NAME = "lobby_auth_accounts";

    private final PellaRixPlugin plugin;
    /**
     * Null until initialize succeeds, and null again after close.
     */
    private HikariDataSource dataSource;
    /**
     * The backend actually opened, which can be SQLite even when another type is configured,
     * because initialize falls back to it.
     */
    private AuthSettings.StorageType activeStorage;

    public AuthDatabase(PellaRixPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Can be called again, because close runs first and releases the earlier pool.
     */
    public synchronized void initialize(AuthSettings settings) throws SQLException {
        close();

        try {
            open(settings.storageType(), settings);
        } catch (SQLException | RuntimeException primaryFailure) {
            if (settings.storageType() == AuthSettings.StorageType.SQLITE) {
                throw primaryFailure;
            }

            plugin.getLogger().warning(
                "Primary auth database failed (" + settings.storageType().name().toLowerCase(Locale.ROOT)
                    + "). Falling back to SQLite: " + primaryFailure.getMessage()
            );
            open(AuthSettings.StorageType.SQLITE, settings);
        }

        // Schema setup runs against whichever backend opened, and activeStorage is already set,
        // which the SQLite-only migration step checks.
        createSchema();
    }

    /**
     * Idempotent: a second call finds the field null and does nothing.
     */
    public synchronized void close() {
        if (this.dataSource != null) {
            this.dataSource.close();
            this.dataSource = null;
            this.activeStorage = null;
        }
    }

    /**
     * uuid is the primary key, so at most one row matches; the UUID is compared in its canonical
     * string form.
     */
    public Optional<AuthAccount> findByUuid(UUID uuid) throws SQLException {
        String sql = "SELECT uuid, username, username_lower, password_hash, registration_date, last_login, last_ip FROM "
            + TABLE_NAME + " WHERE uuid = ?";

        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                return Optional.of(readAccount(rs));
            }
        }
    }

    /**
     * Matches the username column exactly as stored, not username_lower, so the result depends on
     * the letter case saved by createAccount or updateLogin. If several rows share the name, only
     * the first is returned.
     */
    public Optional<AuthAccount> findByUsername(String username) throws SQLException {
        String sql = "SELECT uuid, username, username_lower, password_hash, registration_date, last_login, last_ip FROM "
            + TABLE_NAME + " WHERE username = ?";

        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, username);
            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                return Optional.of(readAccount(rs));
            }
        }
    }

    /**
     * Counts by registration_ip, which createAccount sets and ensureRegistrationIpColumn backfills
     * for older rows. COUNT(*) always yields one row, so the zero branch only guards an empty
     * result set.
     */
    public int countRegistrationsByIp(String ipAddress) throws SQLException {
        String sql = "SELECT COUNT(*) AS total FROM " + TABLE_NAME + " WHERE registration_ip = ?";
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, ipAddress);
            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next()) {
                    return 0;
                }
                return rs.getInt("total");
            }
        }
    }

    /**
     * Registration date and last login both start at now, and the same address fills last_ip and
     * registration_ip. Inserting an existing uuid violates the primary key and throws instead of
     * returning false.
     */
    public boolean createAccount(
        UUID uuid,
        String username,
        String passwordHash,
        long now,
        String ipAddress
    )
        throws SQLException {
        String sql = "INSERT INTO " + TABLE_NAME
            + " (uuid, username, username_lower, password_hash, registration_date, last_login, last_ip, registration_ip)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, username);
            statement.setString(3, username.toLowerCase(Locale.ROOT));
            statement.setString(4, passwordHash);
            statement.setLong(5, now);
            statement.setLong(6, now);
            statement.setString(7, ipAddress);
            statement.setString(8, ipAddress);
            return statement.executeUpdate() == 1;
        }
    }

    /**
     * Also rewrites both name columns, so they follow a player's current name. Returns false when
     * no account has this uuid.
     */
    public boolean updateLogin(UUID uuid, String username, long now, String ipAddress) throws SQLException {
        String sql = "UPDATE " + TABLE_NAME
            + " SET username = ?, username_lower = ?, last_login = ?, last_ip = ? WHERE uuid = ?";

        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, username);
            statement.setString(2, username.toLowerCase(Locale.ROOT));
            statement.setLong(3, now);
            statement.setString(4, ipAddress);
            statement.setString(5, uuid.toString());
            return statement.executeUpdate() == 1;
        }
    }

    /**
     * Returns false when no account has this uuid.
     */
    public boolean updatePassword(UUID uuid, String passwordHash) throws SQLException {
        String sql = "UPDATE " + TABLE_NAME + " SET password_hash = ? WHERE uuid = ?";
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, passwordHash);
            statement.setString(2, uuid.toString());
            return statement.executeUpdate() == 1;
        }
    }

    /**
     * Returns false when nothing was deleted, meaning no account had this uuid.
     */
    public boolean deleteAccount(UUID uuid) throws SQLException {
        String sql = "DELETE FROM " + TABLE_NAME + " WHERE uuid = ?";
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            return statement.executeUpdate() == 1;
        }
    }

    /**
     * Null while no pool is open.
     */
    public AuthSettings.StorageType activeStorage() {
        return this.activeStorage;
    }

    private Connection connection() throws SQLException {
        // The field is read once into a local, so a close on another thread between the check and
        // the call cannot cause a NullPointerException. Callers close the returned connection,
        // which hands it back to the pool.
        HikariDataSource ds = this.dataSource;
        if (ds == null) {
            throw new SQLException("Auth database is not initialized.");
        }
        return ds.getConnection();
    }

    private void open(AuthSettings.StorageType storageType, AuthSettings settings) throws SQLException {
        HikariConfig hikari = new HikariConfig();
        hikari.setPoolName("lobbynexusAuth-" + storageType.name());
        // SQLite gets a single connection, so all access to the file goes through it. Other
        // backends use the configured size with a floor of 2, so a configured 1 becomes 2.
        hikari.setMaximumPoolSize(
            storageType == AuthSettings.StorageType.SQLITE ? 1 : Math.max(2, settings.databasePoolSize()));
        hikari.setMinimumIdle(storageType == AuthSettings.StorageType.SQLITE ? 1 : 2);
        // Timeouts are in milliseconds: five seconds to borrow a connection and three to validate
        // one. A leak threshold of 0 turns leak detection off.
        hikari.setConnectionTimeout(5_000);
        hikari.setValidationTimeout(3_000);
        hikari.setLeakDetectionThreshold(0L);

        switch (storageType) {
            case MYSQL -> {
                AuthSettings.JdbcSettings mysql = settings.mysql();
                hikari.setDriverClassName("com.mysql.cj.jdbc.Driver");
                hikari.setJdbcUrl(buildMySqlUrl(mysql));
                hikari.setUsername(mysql.username());
                hikari.setPassword(mysql.password());
            }
            case MARIADB -> {
                AuthSettings.JdbcSettings maria = settings.mariadb();
                hikari.setDriverClassName("org.mariadb.jdbc.Driver");
                hikari.setJdbcUrl(buildMariaDbUrl(maria));
                hikari.setUsername(maria.username());
                hikari.setPassword(maria.password());
            }
            case SQLITE -> {
                hikari.setDriverClassName("org.sqlite.JDBC");
                hikari.setJdbcUrl(buildSqliteUrl(settings.sqliteFile()));
            }
        }

        // The new pool is probed with one connection, and isValid waits up to three seconds,
        // before the pool is stored. On failure the pool is closed, so no half-open pool stays
        // behind and both fields remain unset.
        HikariDataSource created = new HikariDataSource(hikari);
        try (Connection connection = created.getConnection()) {
            if (!connection.isValid(3)) {
                throw new SQLException("Auth database connection is not valid.");
            }
        } catch (SQLException ex) {
            created.close();
            throw ex;
        }

        this.dataSource = created;
        this.activeStorage = storageType;
    }

    /**
     * The DDL already has the current layout, so a new table needs no migration; the later steps
     * upgrade an existing table that lacks registration_ip or has a unique index on
     * username_lower.
     */
    private void createSchema() throws SQLException {
        String ddl = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + "uuid VARCHAR(36) PRIMARY KEY,"
            + "username VARCHAR(16) NOT NULL,"
            + "username_lower VARCHAR(16) NOT NULL,"
            + "password_hash VARCHAR(100) NOT NULL,"
            + "registration_date BIGINT NOT NULL,"
            + "last_login BIGINT NOT NULL,"
            + "last_ip VARCHAR(64) NOT NULL,"
            + "registration_ip VARCHAR(64) NOT NULL"
            + ")";

        String index = "CREATE INDEX IF NOT EXISTS idx_lobby_auth_username_lower ON " + TABLE_NAME
            + " (username_lower)";
        String registrationIpIndex = "CREATE INDEX IF NOT EXISTS idx_lobby_auth_registration_ip ON " + TABLE_NAME
            + " (registration_ip)";

        try (Connection connection = connection();
             Statement statement = connection.createStatement()) {
            statement.execute(ddl);
            // The table must exist before these run. The column comes first, because the migration
            // copies it. Index creation comes last, because the registration_ip index needs that
            // column to exist.
            ensureRegistrationIpColumn(connection);
            // The migration reads SQLite's PRAGMA index_list, which other servers refuse.
            if (this.activeStorage == AuthSettings.StorageType.SQLITE) {
                fixUniqueConstraint(connection);
            }
            try {
                // Dropping and recreating the name index replaces any index of that name with the
                // plain, non-unique one. An error from the drop is ignored so that setup
                // continues.
                statement.execute("DROP INDEX IF EXISTS idx_lobby_auth_username_lower");
            } catch (SQLException ignored) {
            }
            statement.execute(index);
            statement.execute(registrationIpIndex);
        }
    }

    /**
     * Scans the SQLite indexes on the table and stops at the first unique one that covers
     * username_lower. If one is found, the table is rebuilt in one transaction: a copy without the
     * constraint is created, filled, and renamed over the original. The old indexes go away with
     * the dropped table, which is why createSchema builds its indexes after this call.
     */
    private void fixUniqueConstraint(Connection connection) throws SQLException {
        boolean isUnique = false;
        try (Statement stmt = connection.createStatement();
                ResultSet rs = stmt.executeQuery("PRAGMA index_list(" + TABLE_NAME + ")")) {
            while (rs.next()) {
                String indexName = rs.getString("name");
                boolean unique = rs.getInt("unique") == 1;
                if (unique) {
                    try (Statement stmt2 = connection.createStatement();
                            ResultSet rs2 = stmt2.executeQuery("PRAGMA index_info(" + indexName + ")")) {
                        while (rs2.next()) {
                            if ("username_lower".equals(rs2.getString("name"))) {
                                isUnique = true;
                                break;
                            }
                        }
                    }
                }
                if (isUnique) {
                    break;
                }
            }
        }

        if (isUnique) {
            plugin.getLogger().info("Detected UNIQUE constraint on username_lower. Migrating database...");
            try (Statement stmt = connection.createStatement()) {
                stmt.execute("BEGIN TRANSACTION");
                String tempTable = TABLE_NAME + "_migration";
                stmt.execute("CREATE TABLE " + tempTable + " ("
                        + "uuid VARCHAR(36) PRIMARY KEY,"
                        + "username VARCHAR(16) NOT NULL,"
                        + "username_lower VARCHAR(16) NOT NULL,"
                        + "password_hash VARCHAR(100) NOT NULL,"
                        + "registration_date BIGINT NOT NULL,"
                        + "last_login BIGINT NOT NULL,"
                        + "last_ip VARCHAR(64) NOT NULL,"
                        + "registration_ip VARCHAR(64) NOT NULL"
                        + ")");
                // The copy names its columns in the new table's order. registration_ip is NOT NULL
                // here, and that holds because ensureRegistrationIpColumn has already filled null
                // values from last_ip.
                stmt.execute("INSERT INTO " + tempTable
                        + " SELECT uuid, username, username_lower, password_hash, registration_date, last_login, last_ip, registration_ip FROM "
                        + TABLE_NAME);
                stmt.execute("DROP TABLE " + TABLE_NAME);
                stmt.execute("ALTER TABLE " + tempTable + " RENAME TO " + TABLE_NAME);
                stmt.execute("COMMIT");
                plugin.getLogger().info("Database migration completed successfully.");
            } catch (SQLException e) {
                // Rollback errors are swallowed, so the migration error is the one that is
                // rethrown.
                try (Statement rollbackStmt = connection.createStatement()) {
                    rollbackStmt.execute("ROLLBACK");
                } catch (Exception ignored) {
                }
                throw e;
            }
        }
    }

    /**
     * Adds the column without NOT NULL so existing rows can take it, then copies last_ip into each
     * row whose value is null or empty. Rows that already have a value are left alone, so the step
     * changes nothing when it runs again at a later startup.
     */
    private void ensureRegistrationIpColumn(Connection connection) throws SQLException {
        if (!hasColumn(connection, "registration_ip")) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("ALTER TABLE " + TABLE_NAME + " ADD COLUMN registration_ip VARCHAR(64)");
            } catch (SQLException ex) {
                // The ALTER error is rethrown only if the column is still absent; if the column
                // exists anyway, the failure is ignored.
                if (!hasColumn(connection, "registration_ip")) {
                    throw ex;
                }
            }
        }

        try (Statement statement = connection.createStatement()) {
            statement.execute("UPDATE " + TABLE_NAME
                + " SET registration_ip = last_ip WHERE registration_ip IS NULL OR registration_ip = ''");
        }
    }

    private boolean hasColumn(Connection connection, String columnName) throws SQLException {
        // Names are compared case-insensitively because JDBC drivers can report column names in
        // upper or lower case.
        String lookup = columnName == null ? "" : columnName.toLowerCase(Locale.ROOT);
        try (ResultSet columns = connection.getMetaData().getColumns(null, null, TABLE_NAME, null)) {
            while (columns.next()) {
                String candidate = columns.getString("COLUMN_NAME");
                if (candidate != null && candidate.toLowerCase(Locale.ROOT).equals(lookup)) {
                    return true;
                }
            }
        }
        return false;
    }

    private String buildSqliteUrl(String relativeFile) {
        // A null or blank path becomes auth.db. A relative path resolves inside the plugin data
        // folder, and missing parent folders are created before the URL is built from the absolute
        // path.
        File file = new File(plugin.getDataFolder(), relativeFile == null || relativeFile.isBlank() ? "auth.db" : relativeFile);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return "jdbc:sqlite:" + file.getAbsolutePath();
    }

    private static String buildMySqlUrl(AuthSettings.JdbcSettings settings) {
        // The ssl setting fills useSSL, and the URL also asks for UTF-8 encoding and the UTC
        // server time zone.
        return "jdbc:mysql://" + settings.host() + ":" + settings.port() + "/" + settings.database()
            + "?useSSL=" + settings.ssl()
            + "&allowPublicKeyRetrieval=true&characterEncoding=utf8&serverTimezone=UTC";
    }

    private static String buildMariaDbUrl(AuthSettings.JdbcSettings settings) {
        // Only the ssl setting is passed, as useSsl.
        return "jdbc:mariadb://" + settings.host() + ":" + settings.port() + "/" + settings.database()
            + "?useSsl=" + settings.ssl();
    }

    /**
     * registration_ip is not part of the record. A malformed stored uuid makes UUID.fromString
     * throw IllegalArgumentException.
     */
    private static AuthAccount readAccount(ResultSet rs) throws SQLException {
        return new AuthAccount(
            UUID.fromString(rs.getString("uuid")),
            rs.getString("username"),
            rs.getString("username_lower"),
            rs.getString("password_hash"),
            rs.getLong("registration_date"),
            rs.getLong("last_login"),
            rs.getString("last_ip")
        );
    }
}
