/*
 * Holds facts about one database connection as strings plus an int isolation level, each with a
 * plain getter and setter and no checks or derived values. Every String field stays null and the
 * int stays 0 until set. A writer such as HostFile takes a filled instance, reads it field by
 * field and puts the values in its output.
 */
package MITI.server.services.common;

/**
 * Describes the database server and its JDBC connection.
 */
public class DbInfo {

  private String dbType;
  private String dbConnectString;
  private String dbUserName;
  private String mirDatabaseVersion;
  /**
   * Free text rather than a number, for example "12 MB" in the tests.
   */
  private String databaseSizeInfo;
  private String dbVersion;
  private String jdbcDriver;
  private String jdbcDriverVersion;
  /**
   * Stored as given, with no range check; the HostFile test writes and reads back 2.
   */
  private int    transactionIsolationLevel;

  public String getDbType() {
    return this.dbType;
  }

  public void setDbType(String dbType) {
    this.dbType = dbType;
  }

  public String getDbConnectString() {
    return this.dbConnectString;
  }

  public void setDbConnectString(String dbConnectString) {
    this.dbConnectString = dbConnectString;
  }

  public String getDbUserName() {
    return this.dbUserName;
  }

  public void setDbUserName(String dbUserName) {
    this.dbUserName = dbUserName;
  }

  public String getMirDatabaseVersion() {
    return this.mirDatabaseVersion;
  }

  public void setMirDatabaseVersion(String mirDatabaseVersion) {
    this.mirDatabaseVersion = mirDatabaseVersion;
  }

  public String getDatabaseSizeInfo() {
    return this.databaseSizeInfo;
  }

  public void setDatabaseSizeInfo(String databaseSizeInfo) {
    this.databaseSizeInfo = databaseSizeInfo;
  }

  public String getDbVersion() {
    return this.dbVersion;
  }

  public void setDbVersion(String dbVersion) {
    this.dbVersion = dbVersion;
  }

  public String getJdbcDriver() {
    return this.jdbcDriver;
  }

  public void setJdbcDriver(String jdbcDriver) {
    this.jdbcDriver = jdbcDriver;
  }

  public String getJdbcDriverVersion() {
    return this.jdbcDriverVersion;
  }

  public void setJdbcDriverVersion(String jdbcDriverVersion) {
    this.jdbcDriverVersion = jdbcDriverVersion;
  }

  public int getTransactionIsolationLevel() {
    return this.transactionIsolationLevel;
  }

  public void setTransactionIsolationLevel(int transactionIsolationLevel) {
    this.transactionIsolationLevel = transactionIsolationLevel;
  }
}
