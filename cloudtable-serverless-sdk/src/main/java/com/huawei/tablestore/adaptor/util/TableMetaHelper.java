/*
 * Parses a JSON table description once, in the constructor, and turns its fields into TableStore
 * schema objects. getTableMeta combines the table name, the ordered primary key list and the
 * defined column list into one TableMeta. The other getters read the same parsed object and can be
 * called alone, in any order, as often as needed.
 */
package com.huawei.tablestore.adaptor.util;

import com.alicloud.openservices.tablestore.model.DefinedColumnSchema;
import com.alicloud.openservices.tablestore.model.DefinedColumnType;
import com.alicloud.openservices.tablestore.model.PrimaryKeyOption;
import com.alicloud.openservices.tablestore.model.PrimaryKeySchema;
import com.alicloud.openservices.tablestore.model.PrimaryKeyType;
import com.alicloud.openservices.tablestore.model.TableMeta;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class TableMetaHelper {
    
	private static final String TABLE_NAME = "TableName";
	private static final String PRIMARY_KEY = "PrimaryKey";
	private static final String DEFINED_COLUMN = "DefinedColumn";
	private static final String NAME = "Name";
	private static final String TYPE = "Type";
	private static final String OPTION = "Option";
	
	/**
	 * Parsed root object, set once by the constructor and read by every getter; the input must be
	 * a JSON object, or getAsJsonObject throws.
	 */
	private JsonObject jsonObject;
	
	public TableMetaHelper(String json){
		JsonParser jsonParser = new JsonParser();
		JsonElement jsonElement = jsonParser.parse(json);
		jsonObject = jsonElement.getAsJsonObject();
	}
	
	/**
	 * Requires a TableName member; if it is absent, get returns null and the call throws
	 * NullPointerException.
	 */
	public String getTableName(){
		return jsonObject.get(TABLE_NAME).getAsString();
	}
	
	public TableMeta getTableMeta(){
		TableMeta tableMeta = new TableMeta(getTableName());
		tableMeta.addPrimaryKeyColumns(getPrimaryKeySchema());
		List<DefinedColumnSchema> definedColumnSchemas = getDefinedColumnSchema();
		if(null != definedColumnSchemas){
			tableMeta.addDefinedColumns(definedColumnSchemas);
		}
		return tableMeta;
	}
	
	/**
	 * Keeps array order, which becomes the primary key column order. Type and Option must spell a
	 * PrimaryKeyType or PrimaryKeyOption constant exactly, or valueOf throws
	 * IllegalArgumentException; for example {"Name":"id","Type":"STRING"} gives a STRING column
	 * with no option.
	 */
	public List<PrimaryKeySchema> getPrimaryKeySchema(){
		JsonElement jsonElement = jsonObject.get(PRIMARY_KEY);
		JsonArray jsonArray = jsonElement.getAsJsonArray();
		List<PrimaryKeySchema> primaryKeySchemas = new ArrayList<PrimaryKeySchema>();
		for(int i = 0; i < jsonArray.size(); i++){
			JsonElement ele = jsonArray.get(i);
			JsonObject o = ele.getAsJsonObject();
			String name = o.get(NAME).getAsString();
			String type = o.get(TYPE).getAsString();
			PrimaryKeySchema schema;
			JsonElement optionJson = o.get(OPTION);
			if(null == optionJson){
				schema = new PrimaryKeySchema(name, PrimaryKeyType.valueOf(type));
			}else{
				String option = optionJson.getAsString();
				schema = new PrimaryKeySchema(name, PrimaryKeyType.valueOf(type), PrimaryKeyOption.valueOf(option));
			}
			primaryKeySchemas.add(schema);
		}
		return primaryKeySchemas;
	}

	/**
	 * DefinedColumn must be present as an array, and an empty array gives an empty list. Each Type
	 * must match a DefinedColumnType constant name exactly.
	 */
	public List<DefinedColumnSchema> getDefinedColumnSchema(){
		JsonElement jsonElement = jsonObject.get(DEFINED_COLUMN);
		JsonArray jsonArray = jsonElement.getAsJsonArray();
		List<DefinedColumnSchema> definedColumnSchemas = new ArrayList<DefinedColumnSchema>();
		for(int i = 0; i < jsonArray.size(); i++){
			JsonElement ele = jsonArray.get(i);
			JsonObject o = ele.getAsJsonObject();
			String name = o.get(NAME).getAsString();
			String type = o.get(TYPE).getAsString();
			DefinedColumnSchema schema = new DefinedColumnSchema(name, DefinedColumnType.valueOf(type));
			definedColumnSchemas.add(schema);
		}
		return definedColumnSchemas;
	}
}
