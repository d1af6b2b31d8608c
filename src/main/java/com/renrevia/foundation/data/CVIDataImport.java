package com.renrevia.foundation.data;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Writes exported rows into the database, one at a time.
 */
public interface CVIDataImport {

	void handleRecord(TableRecordBean record) throws SQLException, IOException;
}
