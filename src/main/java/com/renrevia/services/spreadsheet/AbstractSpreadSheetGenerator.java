package com.renrevia.services.spreadsheet;

import com.renrevia.foundation.interfaces.IProgressStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.util.WorkbookUtil;

/**
 * Writes a workbook of one sheet from spreadsheet parts, in the order given, one blank row
 * between parts. newGenerator gives the generator of Excel (.xls) workbooks; the layouts of the
 * parts are made by the generator that writes them.
 */
public abstract class AbstractSpreadSheetGenerator {

	protected final String workbookName;
	protected final String sheetName;
	protected final int maxRowsOfDataExpected;
	private final SpreadSheetProgressStatus progressStatus = new SpreadSheetProgressStatus();
	protected int rowsWritten = 0;

	protected AbstractSpreadSheetGenerator(String workbookName, String sheetName, int maxRowsOfDataExpected) {
		this.workbookName = workbookName;
		this.sheetName = sheetName;
		this.maxRowsOfDataExpected = maxRowsOfDataExpected;
	}

	/** A generator of an Excel workbook; the expected number of rows measures its progress. */
	public static AbstractSpreadSheetGenerator newGenerator(String workbookName, String sheetName, int maxRowsOfDataExpected) {
		return new HSSFGenerator(workbookName, sheetName, maxRowsOfDataExpected);
	}

	public HorizontalTableWithHeader newHorizontalTableWithHeader() {
		return new HorizontalTableWithHeader(this);
	}

	public TwoColumnVerticalTable newTwoColumnVerticalTable() {
		return new TwoColumnVerticalTable(this);
	}

	public SpreadSheetProgressStatus getSpreadSheetProgressStatus() {
		return progressStatus;
	}

	/** Writes the parts and gives the finished workbook. */
	public SpreadSheetDetails generateAndFinalize(List<SpreadSheetComponent<? extends IDataProvider>> components) throws IOException {
		for (int i = 0; i < components.size(); i++) {
			if (i > 0) {
				writeRow(new String[0], false);
			}
			components.get(i).write();
		}
		return new SpreadSheetDetails(workbookName, finish());
	}

	/** Writes the next row (bold for headings). */
	void writeRow(String[] cells, boolean bold) {
		addRow(cells, bold);
		rowsWritten++;
		progressStatus.rowWritten(rowsWritten, maxRowsOfDataExpected);
	}

	protected abstract void addRow(String[] cells, boolean bold);

	/** The workbook's bytes. */
	protected abstract byte[] finish() throws IOException;

	/**
	 * Passes the progress of the writing (1 to 99 percent of the expected rows) to a listener,
	 * e.g. a progress page.
	 */
	public static class SpreadSheetProgressStatus {
		private IProgressStatus listener;
		private int lastReported = -1;

		public void setProgressListener(IProgressStatus listener) {
			this.listener = listener;
		}

		void rowWritten(int rows, int expectedRows) {
			if (listener == null) {
				return;
			}
			int percent = 1 + (int) (98L * Math.min(rows, Math.max(expectedRows, 1)) / Math.max(expectedRows, 1));
			if (percent != lastReported) {
				lastReported = percent;
				listener.setCurrentProgress(String.valueOf(percent));
			}
		}
	}

	/** Excel 97-2003 workbook (Apache POI HSSF); rows beyond the sheet's limit continue on a next sheet. */
	private static class HSSFGenerator extends AbstractSpreadSheetGenerator {
		private final HSSFWorkbook workbook = new HSSFWorkbook();
		private final HSSFCellStyle boldStyle;
		private HSSFSheet sheet;
		private int sheetRow = 0;
		private int sheetCount = 1;
		private final java.util.Map<Integer, Integer> widths = new java.util.HashMap<Integer, Integer>();

		HSSFGenerator(String workbookName, String sheetName, int maxRowsOfDataExpected) {
			super(workbookName, sheetName, maxRowsOfDataExpected);
			HSSFFont font = workbook.createFont();
			font.setBold(true);
			boldStyle = workbook.createCellStyle();
			boldStyle.setFont(font);
			sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(sheetName));
		}

		protected void addRow(String[] cells, boolean bold) {
			if (sheetRow >= SpreadsheetVersion.EXCEL97.getMaxRows()) {
				sheetCount++;
				String suffix = " " + sheetCount;
				String base = WorkbookUtil.createSafeSheetName(sheetName);
				sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(
						base.substring(0, Math.min(base.length(), 31 - suffix.length())) + suffix));
				sheetRow = 0;
			}
			HSSFRow row = sheet.createRow(sheetRow++);
			for (int i = 0; cells != null && i < cells.length; i++) {
				HSSFCell cell = row.createCell(i);
				String value = cells[i] == null ? "" : cells[i];
				cell.setCellValue(value);
				Integer width = widths.get(i);
				widths.put(i, Math.max(width == null ? 0 : width, Math.min(value.length(), 80)));
				if (bold) {
					cell.setCellStyle(boldStyle);
				}
			}
		}

		protected byte[] finish() throws IOException {
			for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
				for (java.util.Map.Entry<Integer, Integer> width : widths.entrySet()) {
					workbook.getSheetAt(s).setColumnWidth(width.getKey(), (width.getValue() + 2) * 256);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			workbook.write(out);
			workbook.close();
			return out.toByteArray();
		}
	}
}
