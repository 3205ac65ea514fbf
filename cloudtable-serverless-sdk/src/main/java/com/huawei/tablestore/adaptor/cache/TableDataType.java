package com.huawei.tablestore.adaptor.cache;

import com.alicloud.openservices.tablestore.model.PrimaryKeyType;

import java.util.List;

/**
 * CloudTable class for table primary key
 */
public class TableDataType {

  private final PrimaryKeyType[] primaryKeyTypes;

  /**
   * Constructor of the TableDataType
   *
   * @param primaryKeyTypeList primary key type list
   */
  public TableDataType(List<PrimaryKeyType> primaryKeyTypeList) {
    // The empty array only supplies the element type; toArray returns a new array sized to the
    // list, in list order. A null list throws NullPointerException.
    this(primaryKeyTypeList.toArray(new PrimaryKeyType[0]));
  }

  /**
   * Constructor of the TableDataType
   *
   * @param primaryKeyTypes primary key type array
   */
  public TableDataType(PrimaryKeyType[] primaryKeyTypes) {
    // The array is kept as passed, so the key types keep the order of the table's primary key
    // columns.
    this.primaryKeyTypes = primaryKeyTypes;
  }

  /**
   * Getting the array of the primary keys type
   *
   * @return array of {@link PrimaryKeyType}
   */
  public PrimaryKeyType[] getPrimaryKeyTypes() {
    return primaryKeyTypes;
  }
}
