/*
 * Lists the fields of the bill entity named by the "billnumber" custom parameter as rows of a
 * selection grid, and returns the rows the user picks to the calling form. afterCreateNewData
 * fills the grid through initEntryEntity, or closes the view when that parameter is absent.
 * Clicking "btnok" runs returnDataToParent, which builds one map per selected row and closes the
 * view. Each row carries the field's number, its Chinese display name, a numeric type code and,
 * for basedata fields only, a display code from getDisplayProp.
 */
package kd.fi.aef.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

/**
 * 字段选择表单插件
 */
public class FieldChooseEdit extends AbstractBillPlugIn {

	public static final String BILLTYPE = "billtype";
	public static final String FIELDNAME = "fieldname";
	public static final String FIELDNUMBER = "fieldnumber";
	public static final String XMLFILED = "xmlfiled";
	public static final String ISSYSPRESET = "issyspreset";
	public static final String ENTRYENTITY = "entryentity";
	public static final String FIELDTYPE = "fieldtype";
	public static final String DISPLAYPROP = "displayprop";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering the button key is what routes its clicks to click below.
		this.addClickListeners("btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter form = this.getView().getFormShowParameter();
		Map<String, Object> customParams = form.getCustomParams();
		if (customParams != null && customParams.get("billnumber") != null) {
			String billNumber = (String) customParams.get("billnumber");
			this.initEntryEntity(billNumber);
		} else {
			// Without a bill number there is nothing to list, so the form closes at once.
			this.getView().close();
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("btnok".equals(key)) {
			returnDataToParent();
		}
	}

	private void initEntryEntity(String billNumber) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);
		DynamicPropertyCollection dcps = dataEntityType.getProperties();
		DynamicObjectType entryType = this.getModel().getEntryEntity(ENTRYENTITY).getDynamicObjectType();
		DynamicObjectCollection entryColl = this.getModel().getEntryEntity(ENTRYENTITY);
		// Clearing first keeps a second fill from appending duplicate rows.
		entryColl.clear();
		for (IDataEntityProperty property : dcps) {
			// Long and entry properties are skipped, as are those with a blank alias, blank
			// display name, blank Chinese text or blank name.
			if (property instanceof LongProp) {
				continue;
			}
			if (property instanceof EntryProp) {
				continue;
			}
			if (StringUtils.isBlank(property.getAlias())) {
				continue;
			}
			DynamicObject entryObj = new DynamicObject(entryType);
			String number = property.getName();
			String localeValue = "";
			if (StringUtils.isBlank(property.getDisplayName())) {
				continue;
			} else {
				localeValue = property.getDisplayName().getLocaleValue_zh_CN();
			}
			if (StringUtils.isBlank(localeValue) || StringUtils.isBlank(number)) {
				continue;
			}
			entryObj.set("number", number);
			entryObj.set("name", localeValue);
			// 字段类型：1 其他，2 金额，3 基础资料，4 布尔，5 日期，6 日期时间
			if (property instanceof BasedataProp) {
				BasedataProp basedataProp = (BasedataProp) property;
				String displayProp = basedataProp.getDisplayProp();
				// Only basedata rows get a showtype value.
				entryObj.set("showtype", getDisplayProp(displayProp));
				entryObj.set("type", 3);
			} else if (property instanceof AmountProp) {
				entryObj.set("type", 2);
			} else if (property instanceof BooleanProp) {
				entryObj.set("type", 4);
			} else if (property instanceof DateProp) {
				entryObj.set("type", 5);
			} else if (property instanceof DateTimeProp) {
				entryObj.set("type", 6);
			} else {
				entryObj.set("type", 1);
			}
			entryColl.add(entryObj);
		}
		// The rebuilt collection is written back to the model cache before the grid is refreshed,
		// so the view shows the new rows.
		this.getModel().updateEntryCache(entryColl);
		this.getView().updateView(ENTRYENTITY);
	}

	public void returnDataToParent() {

		ArrayList<Map<String, String>> para = new ArrayList<Map<String, String>>();
		IFormView view = this.getView();
		Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
		// The caller must pass "index" as an Integer. Selected rows are numbered from it upward,
		// so index 3 with two selected rows gives "3" and "4".
		int index = (int) customParams.get("index");
		EntryGrid entryGrid = this.getControl(ENTRYENTITY);
		int[] selectRows = entryGrid.getSelectRows();
		// An empty selection raises a business exception with a localized message, and nothing is
		// returned to the parent.
		if (selectRows.length == 0) {
			throw new KDBizException(ResManager.loadKDString("请至少选择一条数据。", "FieldChooseEdit_1", "fi-aef-formplugin", new Object[0]));
		}
		DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRYENTITY);
		if (selectRows != null && selectRows.length > 0) {
			for (int selectRow : selectRows) {
				// Selected row positions index straight into the entry collection, so they must
				// match the grid order built in initEntryEntity.
				DynamicObject dynamicRow = entity.get(selectRow);
				Map<String, String> rowInfo = new HashMap<>(10);
				rowInfo.put("index", String.valueOf(index++));
				rowInfo.put(FIELDNAME, dynamicRow.getString("name"));
				rowInfo.put(FIELDNUMBER, dynamicRow.getString("number"));
				rowInfo.put(FIELDTYPE, dynamicRow.getString("type"));
				rowInfo.put(DISPLAYPROP, dynamicRow.getString("showtype"));
				para.add(rowInfo);
			}
		}
		view.returnDataToParent(para);
		view.close();
	}

	/**
	 * Maps "number" to "1", "name" to "2" and any other text to "3". A null argument throws
	 * NullPointerException, because switching on a null String does.
	 */
	public static String getDisplayProp(String prop) {
		String res;
		switch (prop) {
		case "number":
			res = "1";
			break;
		case "name":
			res = "2";
			break;
		default:
			res = "3";
		}
		return res;
	}

}
