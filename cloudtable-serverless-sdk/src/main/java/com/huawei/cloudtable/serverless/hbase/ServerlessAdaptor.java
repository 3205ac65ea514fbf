/*
 * Turns serverless namespace and table creation requests into HBase NamespaceDescriptor and
 * HTableDescriptor objects. The namespace builder copies two property values into the descriptor
 * configuration. The table builder creates the descriptor from the request name and then runs six
 * private converters, each writing its own keys. Most optional string fields are copied only when
 * non-empty, so a null or blank field leaves its key absent rather than storing an empty value.
 * All methods are static and keep no state; the request is only read.
 */
package com.huawei.cloudtable.serverless.hbase;

import com.huawei.cloudtable.serverless.common.ColumnSchema;
import com.huawei.cloudtable.serverless.common.CreateNamespaceReq;
import com.huawei.cloudtable.serverless.common.CreateTableReq;
import com.huawei.cloudtable.serverless.common.TableBackupPolicy;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;

/*
   Converts serverless requests into HBase descriptors.
 */
public class ServerlessAdaptor {

    /**
     * serverless namespace property:
     * <p>
     * Type: namespace type
     * Description: namespace description
     * <p>
     * serverless table property:
     * <p>
     * convert: ColumnSchema -> HTableDescriptor.HColumnDescriptor
     * RCUMin: minimum value for read CU
     * RCUMax: maximum value for read CU
     * WCUMin: minimum value for write CU
     * WCUMax: maximum value for write CU
     * Description: table description
     * s3BucketPath: S3 bucket path for table backup
     * Method: creation method
     * PreSplitStartIndex, PreSplitEndIndex, PreSplitStartChar, PreSplitEndChar: pre-split parameters
     * BackupPolicy: isAutoBackup,bakExpectedStartTime,bakPeriod,bakKeepDay
     */
    public static NamespaceDescriptor buildNamespaceDescriptor(CreateNamespaceReq req) {
        // The request's properties map must be non-null; a key missing from the map passes null as
        // that setting's value.
        NamespaceDescriptor descriptor =
                NamespaceDescriptor.create(req.getName())
                        .build();

        descriptor.setConfiguration("Type", req.getProperties().get("Type"));
        descriptor.setConfiguration("Description", req.getProperties().get("Description"));

        return descriptor;
    }

    public static HTableDescriptor buildHTableDescriptor(CreateTableReq req) {
        HTableDescriptor descriptor =
                new HTableDescriptor(TableName.valueOf(req.getName()));

        // The converters write disjoint keys, so their order does not change the result; column
        // families come first, and an unparsable number there ends the build with
        // NumberFormatException before any other key is set.
        convertColumnSchemas(descriptor, req);
        convertCuParams(descriptor, req);
        convertPreSplitParams(descriptor, req);
        convertBackupParams(descriptor, req);
        convertDescriptionParams(descriptor, req);
        convertMethod(descriptor, req);

        return descriptor;
    }

    /**
     * convert ColumnSchema to HTableDescriptor.HColumnDescriptor
     */
    private static void convertColumnSchemas(HTableDescriptor descriptor, CreateTableReq req) {
        List<ColumnSchema> columnSchemas = req.getColumnSchemas();
        // The column list must be non-null; an empty list gives a descriptor with no families.
        for (ColumnSchema column : columnSchemas) {
            HColumnDescriptor desc = new HColumnDescriptor(column.getName());
            // Version and TTL arrive as strings and are parsed here, so null or non-numeric text
            // throws NumberFormatException; for example version "2" and TTL "-1" become 2 and -1.
            desc.setMaxVersions(Integer.parseInt(column.getVersion()));
            desc.setTimeToLive(Integer.parseInt(column.getTtl()));
            descriptor.addFamily(desc);
        }
    }

    private static void convertCuParams(HTableDescriptor descriptor, CreateTableReq req) {
        // Each CU bound is stored only when non-empty: RCUMin "1000" is stored as the text "1000",
        // while a null RCUMax leaves no RCUMax key at all.
        if (StringUtils.isNotEmpty(req.getRcuMin())) {
            descriptor.setValue("RCUMin", req.getRcuMin());
        }

        if (StringUtils.isNotEmpty(req.getRcuMax())) {
            descriptor.setValue("RCUMax", req.getRcuMax());
        }

        if (StringUtils.isNotEmpty(req.getWcuMin())) {
            descriptor.setValue("WCUMin", req.getWcuMin());
        }

        if (StringUtils.isNotEmpty(req.getWcuMax())) {
            descriptor.setValue("WCUMax", req.getWcuMax());
        }
    }

    private static void convertPreSplitParams(HTableDescriptor descriptor, CreateTableReq req) {
        // The same rule applies to the four pre-split values: an unset start or end char produces
        // no key, while set indexes are stored exactly as given.
        if (StringUtils.isNotEmpty(req.getPreSplitStartIndex())) {
            descriptor.setValue("PreSplitStartIndex", req.getPreSplitStartIndex());
        }

        if (StringUtils.isNotEmpty(req.getPreSplitEndIndex())) {
            descriptor.setValue("PreSplitEndIndex", req.getPreSplitEndIndex());
        }

        if (StringUtils.isNotEmpty(req.getPreSplitStartChar())) {
            descriptor.setValue("PreSplitStartChar", req.getPreSplitStartChar());
        }

        if (StringUtils.isNotEmpty(req.getPreSplitEndChar())) {
            descriptor.setValue("PreSplitEndChar", req.getPreSplitEndChar());
        }
    }

    private static void convertBackupParams(HTableDescriptor descriptor, CreateTableReq req) {
        if (StringUtils.isNotEmpty(req.getS3BucketPath())) {
            descriptor.setValue("s3BucketPath", req.getS3BucketPath());
        }

        // The policy's four fields are joined with commas in a fixed order, so values a, b, c and
        // d become "a,b,c,d"; a null field would appear as the text null, and no policy means no
        // BackupPolicy key.
        TableBackupPolicy policy = req.getPolicy();
        if (null != policy) {
            StringBuilder builder = new StringBuilder();
            builder.append(policy.getIsAutoBackup()).append(",")
                    .append(policy.getBakExpectedStartTime()).append(",")
                    .append(policy.getBakPeriod()).append(",")
                    .append(policy.getBakKeepDay());
            descriptor.setValue("BackupPolicy", builder.toString());
        }

    }

    private static void convertDescriptionParams(HTableDescriptor descriptor, CreateTableReq req) {
        if (StringUtils.isNotEmpty(req.getDescription())) {
            descriptor.setValue("Description", req.getDescription());
        }
    }

    private static void convertMethod(HTableDescriptor descriptor, CreateTableReq req) {
        // Unlike the other converters, the method value is written without an emptiness check, so
        // whatever the request holds is passed on.
        descriptor.setValue("Method", req.getMethod());
    }

}
