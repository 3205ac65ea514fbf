/*
 * Stand-in for the serverless table service (a cloud service that cannot be had here): an in-memory
 * HBase-style REST server on loopback, under /v1/{projectId}, that reads and writes the bodies with
 * hbase-rest's own model classes. It is not the real service.
 */
package com.huawei.cloudtable.stubs;

import com.cloud.sdk.DefaultRequest;
import com.cloud.sdk.Request;
import com.cloud.sdk.auth.credentials.BasicCredentials;
import com.cloud.sdk.auth.signer.DefaultSigner;
import com.cloud.sdk.http.HttpMethodName;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.namespace.QName;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.rest.RowSpec;
import org.apache.hadoop.hbase.rest.model.CellModel;
import org.apache.hadoop.hbase.rest.model.CellSetModel;
import org.apache.hadoop.hbase.rest.model.ColumnSchemaModel;
import org.apache.hadoop.hbase.rest.model.NamespacesInstanceModel;
import org.apache.hadoop.hbase.rest.model.NamespacesModel;
import org.apache.hadoop.hbase.rest.model.RowModel;
import org.apache.hadoop.hbase.rest.model.ScannerModel;
import org.apache.hadoop.hbase.rest.model.TableInfoModel;
import org.apache.hadoop.hbase.rest.model.TableListModel;
import org.apache.hadoop.hbase.rest.model.TableModel;
import org.apache.hadoop.hbase.rest.model.TableRegionModel;
import org.apache.hadoop.hbase.rest.model.TableSchemaModel;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Start: {@code ServerlessService <port> <projectId> <ak> <sk> <token> [<keystore> <storepass>]}.
 * With a keystore it serves HTTPS, otherwise HTTP. A request passes when the path's project and the
 * X-Auth-ProjectId header are its project id, and X-Auth-Token is its token or the AK/SK signature
 * verifies; otherwise it answers 401.
 */
public class ServerlessService {
    private static final String PROTOBUF = "application/x-protobuf";
    private static final Pattern SIGNED_HEADERS = Pattern.compile("SignedHeaders=([^,]*)");

    private final String projectId;
    private final String ak;
    private final String sk;
    private final String token;
    private final HttpServer server;
    private final String scheme;

    private final Map<String, Map<String, String>> namespaces = new TreeMap<>();
    private final Map<String, Table> tables = new TreeMap<>();
    private final Map<String, Deque<Cell>> scanners = new HashMap<>();
    private final Map<String, Integer> scannerBatch = new HashMap<>();
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());

    /** One table: its schema and its rows (family, qualifier, newest timestamp first). */
    private static final class Table {
        HTableDescriptor descriptor;
        final long regionId = System.currentTimeMillis();
        final NavigableMap<byte[], NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>>> rows =
            new TreeMap<>(Bytes.BYTES_COMPARATOR);
    }

    public ServerlessService(int port, String projectId, String ak, String sk, String token, String keystore,
        String storepass) throws Exception {
        this.projectId = projectId;
        this.ak = ak;
        this.sk = sk;
        this.token = token;
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (keystore == null) {
            server = HttpServer.create(address, 0);
            scheme = "http";
        } else {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(keystore)) {
                store.load(in, storepass.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, storepass.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
            server = https;
            scheme = "https";
        }
        // Only the default namespace exists at start, whereas HBase also has its system namespace
        // hbase; here that one is missing from listings and holds no tables unless it is created.
        namespaces.put("default", new HashMap<String, String>());
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 5 && args.length != 7) {
            System.err.println("usage: ServerlessService <port> <projectId> <ak> <sk> <token> [<keystore> <storepass>]");
            System.exit(2);
        }
        ServerlessService service = new ServerlessService(Integer.parseInt(args[0]), args[1], args[2], args[3],
            args[4], args.length == 7 ? args[5] : null, args.length == 7 ? args[6] : null);
        System.out.println("Serverless service stand-in on " + service.scheme + "://127.0.0.1:" + service.getPort()
            + "/v1/" + args[1]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        byte[] answer = new byte[0];
        try {
            byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
            String prefix = "/v1/" + projectId;
            String rawPath = exchange.getRequestURI().getRawPath();
            if (!(rawPath.equals(prefix) || rawPath.startsWith(prefix + "/"))
                || !projectId.equals(exchange.getRequestHeaders().getFirst("X-Auth-ProjectId"))
                || !authorized(exchange, body)) {
                code = 401;
                answer = Bytes.toBytes("Unauthorized");
            } else {
                Object[] result;
                synchronized (this) {
                    result = route(exchange, rawPath.substring(prefix.length()), body);
                }
                code = (Integer) result[0];
                if (result.length > 1) {
                    answer = (byte[]) result[1];
                }
            }
        } catch (Exception e) {
            code = 400;
            answer = Bytes.toBytes(String.valueOf(e));
        }
        // Every answer is labelled protobuf, and every body is read as protobuf whatever the
        // Accept or Content-Type headers say, whereas hbase-rest also serves and takes XML and
        // JSON.
        exchange.getResponseHeaders().set("Content-Type", PROTOBUF);
        if (code == 204) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
        exchange.close();
    }

    /** The token matches, or the request re-signed with this service's AK/SK gives the same signature. */
    private boolean authorized(HttpExchange exchange, byte[] body) throws Exception {
        String givenToken = exchange.getRequestHeaders().getFirst("X-Auth-Token");
        if (givenToken != null) {
            return givenToken.equals(token);
        }
        String authorization = exchange.getRequestHeaders().getFirst(DefaultSigner.AUTHORIZATION_HEADER);
        Matcher matcher = authorization == null ? null : SIGNED_HEADERS.matcher(authorization);
        if (matcher == null || !matcher.find() || !authorization.contains("Access=" + ak + ",")) {
            return false;
        }
        Map<String, String> headers = new HashMap<>();
        for (String name : matcher.group(1).split(";")) {
            String value = exchange.getRequestHeaders().getFirst(name);
            if (value == null) {
                return false;
            }
            headers.put(name, value);
        }
        URI uri = exchange.getRequestURI();
        Request<?> request = new DefaultRequest<>();
        request.setEndpoint(new URI("http://127.0.0.1" + uri.getRawPath()));
        request.setHttpMethod(HttpMethodName.valueOf(exchange.getRequestMethod()));
        request.setHeaders(headers);
        request.setContent(new ByteArrayInputStream(body));
        Map<String, String> parameters = new HashMap<>();
        if (uri.getRawQuery() != null && !uri.getRawQuery().isEmpty()) {
            for (String p : uri.getRawQuery().split("&")) {
                String[] pair = p.split("=");
                String value = pair.length > 1 ? pair[1] : "";
                parameters.put(pair[0], parameters.containsKey(pair[0]) ? parameters.get(pair[0]) + ", " + value : value);
            }
        }
        request.setParameters(parameters);
        new DefaultSigner().sign(request, new BasicCredentials(ak, sk));
        return authorization.equals(request.getHeaders().get(DefaultSigner.AUTHORIZATION_HEADER));
    }

    private Object[] route(HttpExchange exchange, String path, byte[] body) throws Exception {
        String method = exchange.getRequestMethod();
        String query = exchange.getRequestURI().getRawQuery();
        if (path.isEmpty() || path.equals("/")) {
            return ok(tableList(null));
        }
        String[] parts = path.substring(1).split("/", 2);
        if (parts[0].equals("namespaces")) {
            return namespaces(method, parts.length > 1 ? parts[1] : "", body);
        }
        String tableName = decode(parts[0]);
        String rest = parts.length > 1 ? parts[1] : "";
        Table table = tables.get(tableName);
        if (rest.equals("schema")) {
            return schema(method, tableName, table, body);
        }
        if (table == null) {
            return new Object[] {404};
        }
        if (rest.equals("exists")) {
            return new Object[] {200};
        }
        if (rest.equals("regions")) {
            TableInfoModel model = new TableInfoModel(tableName);
            // Each table reports one region that spans all rows at this server's address, whatever
            // its size, whereas an HBase table splits into several regions held by region servers.
            model.add(new TableRegionModel(tableName, table.regionId, HConstants.EMPTY_START_ROW,
                HConstants.EMPTY_END_ROW, "127.0.0.1:" + getPort()));
            return ok(model.createProtobufOutput());
        }
        if (rest.equals("scanner") && method.equals("POST")) {
            return openScanner(exchange, parts[0], table, body);
        }
        if (rest.startsWith("scanner/")) {
            return scannerNext(method, rest.substring("scanner/".length()), query);
        }
        if (method.equals("PUT") || method.equals("POST")) {
            CellSetModel model = new CellSetModel();
            model.getObjectFromMessage(body);
            write(table, model);
            return new Object[] {200};
        }
        // As hbase-rest's RowResource: the row spec is the path alone, and "v" is a query parameter.
        RowSpec spec = new RowSpec("/" + rest);
        String versions = parameter(query, "v");
        if (versions != null) {
            spec.setMaxVersions(Integer.parseInt(versions));
        }
        if (method.equals("DELETE")) {
            delete(table, spec);
            return new Object[] {200};
        }
        CellSetModel model = new CellSetModel();
        List<Cell> cells = select(table, spec.getRow(), spec.getColumns(), spec.getStartTime(), spec.getEndTime(),
            spec.getMaxVersions(), null);
        if (cells == null || cells.isEmpty()) {
            return new Object[] {404};
        }
        model.addRow(toRow(spec.getRow(), cells));
        return ok(model.createProtobufOutput());
    }

    private Object[] namespaces(String method, String rest, byte[] body) throws Exception {
        if (rest.isEmpty()) {
            NamespacesModel model = new NamespacesModel();
            model.setNamespaces(new ArrayList<>(namespaces.keySet()));
            return ok(model.createProtobufOutput());
        }
        String[] parts = rest.split("/", 2);
        String name = decode(parts[0]);
        Map<String, String> properties = namespaces.get(name);
        if (parts.length > 1 && parts[1].equals("tables")) {
            return properties == null ? new Object[] {404} : ok(tableList(name));
        }
        switch (method) {
            case "GET":
                if (properties == null) {
                    return new Object[] {404};
                }
                NamespacesInstanceModel model = new NamespacesInstanceModel(name);
                for (Map.Entry<String, String> property : properties.entrySet()) {
                    model.addProperty(property.getKey(), property.getValue());
                }
                return ok(model.createProtobufOutput());
            case "POST":
            case "PUT":
                if (properties != null && method.equals("POST")) {
                    return new Object[] {403};
                }
                NamespacesInstanceModel given = new NamespacesInstanceModel();
                given.getObjectFromMessage(body);
                Map<String, String> stored = new HashMap<>();
                if (given.getProperties() != null) {
                    for (Map.Entry<String, String> property : given.getProperties().entrySet()) {
                        if (property.getValue() != null) {
                            stored.put(property.getKey(), property.getValue());
                        }
                    }
                }
                namespaces.put(name, stored);
                return new Object[] {properties == null ? 201 : 200};
            case "DELETE":
                if (properties == null) {
                    return new Object[] {404};
                }
                if (!tableList(name).getTables().isEmpty()) {
                    return new Object[] {403};
                }
                namespaces.remove(name);
                return new Object[] {200};
            default:
                return new Object[] {405};
        }
    }

    private TableListModel tableList(String namespace) {
        TableListModel model = new TableListModel();
        for (String name : tables.keySet()) {
            if (namespace == null || TableName.valueOf(name).getNamespaceAsString().equals(namespace)) {
                model.add(new TableModel(name));
            }
        }
        return model;
    }

    private Object[] schema(String method, String tableName, Table table, byte[] body) throws Exception {
        switch (method) {
            case "GET":
                return table == null ? new Object[] {404} : ok(new TableSchemaModel(table.descriptor).createProtobufOutput());
            case "DELETE":
                if (table == null) {
                    return new Object[] {404};
                }
                tables.remove(tableName);
                return new Object[] {202};
            case "PUT":
            case "POST":
                TableSchemaModel model = new TableSchemaModel();
                model.getObjectFromMessage(body);
                HTableDescriptor given = model.getTableDescriptor();
                if (!namespaces.containsKey(given.getTableName().getNamespaceAsString())) {
                    return new Object[] {404};
                }
                if (table == null) {
                    table = new Table();
                    table.descriptor = given;
                    tables.put(tableName, table);
                    return new Object[] {201};
                }
                if (method.equals("PUT")) {
                    table.descriptor = given;
                } else {
                    for (Map.Entry<QName, Object> attribute : model.getAny().entrySet()) {
                        table.descriptor.setValue(attribute.getKey().getLocalPart(), String.valueOf(attribute.getValue()));
                    }
                    for (HColumnDescriptor family : given.getColumnFamilies()) {
                        table.descriptor.removeFamily(family.getName());
                        table.descriptor.addFamily(family);
                    }
                }
                return new Object[] {200};
            default:
                return new Object[] {405};
        }
    }

    private void write(Table table, CellSetModel model) {
        long now = System.currentTimeMillis();
        for (RowModel row : model.getRows()) {
            NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> families = table.rows.get(row.getKey());
            if (families == null) {
                families = new TreeMap<>(Bytes.BYTES_COMPARATOR);
                table.rows.put(row.getKey(), families);
            }
            for (CellModel cell : row.getCells()) {
                byte[][] split = KeyValue.parseColumn(cell.getColumn());
                byte[] qualifier = split.length > 1 ? split[1] : HConstants.EMPTY_BYTE_ARRAY;
                HColumnDescriptor family = table.descriptor.getFamily(split[0]);
                if (family == null) {
                    throw new IllegalArgumentException("No such column family: " + Bytes.toString(split[0]));
                }
                NavigableMap<byte[], NavigableMap<Long, byte[]>> columns = families.get(split[0]);
                if (columns == null) {
                    columns = new TreeMap<>(Bytes.BYTES_COMPARATOR);
                    families.put(split[0], columns);
                }
                NavigableMap<Long, byte[]> versions = columns.get(qualifier);
                if (versions == null) {
                    versions = new TreeMap<>(Collections.reverseOrder());
                    columns.put(qualifier, versions);
                }
                long ts = cell.getTimestamp() == HConstants.LATEST_TIMESTAMP ? now : cell.getTimestamp();
                versions.put(ts, cell.getValue());
                while (versions.size() > family.getMaxVersions()) {
                    versions.remove(versions.lastKey());
                }
            }
        }
    }

    /** A family or column with no timestamp loses every version; with one, the versions up to it. */
    private void delete(Table table, RowSpec spec) {
        NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> families = table.rows.get(spec.getRow());
        if (families == null) {
            return;
        }
        long upTo = spec.hasTimestamp() ? spec.getTimestamp() : Long.MAX_VALUE;
        for (Map.Entry<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> family : families.entrySet()) {
            for (Map.Entry<byte[], NavigableMap<Long, byte[]>> column : family.getValue().entrySet()) {
                if (matches(spec.getColumns(), family.getKey(), column.getKey())) {
                    column.getValue().tailMap(upTo, true).clear();
                }
            }
            family.getValue().values().removeIf(Map::isEmpty);
        }
        families.values().removeIf(Map::isEmpty);
        if (families.isEmpty()) {
            table.rows.remove(spec.getRow());
        }
    }

    private static boolean matches(byte[][] columns, byte[] family, byte[] qualifier) {
        if (columns == null || columns.length == 0) {
            return true;
        }
        for (byte[] column : columns) {
            byte[][] split = KeyValue.parseColumn(column);
            if (Bytes.equals(split[0], family) && (split.length == 1 || Bytes.equals(split[1], qualifier))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The row's cells in KeyValue order within [startTime, endTime), newest maxVersions of each column,
     * after the filter; null when the filter drops the row.
     */
    private static List<Cell> select(Table table, byte[] row, byte[][] columns, long startTime, long endTime,
        int maxVersions, Filter filter) throws IOException {
        List<Cell> cells = new ArrayList<>();
        NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> families = table.rows.get(row);
        if (families == null) {
            return cells;
        }
        if (filter != null) {
            filter.reset();
            if (filter.filterRowKey(row, 0, row.length)) {
                return null;
            }
        }
        for (Map.Entry<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> family : families.entrySet()) {
            for (Map.Entry<byte[], NavigableMap<Long, byte[]>> column : family.getValue().entrySet()) {
                if (!matches(columns, family.getKey(), column.getKey())) {
                    continue;
                }
                int taken = 0;
                for (Map.Entry<Long, byte[]> version : column.getValue().entrySet()) {
                    if (taken >= maxVersions) {
                        break;
                    }
                    if (version.getKey() < startTime || version.getKey() >= endTime) {
                        continue;
                    }
                    Cell cell = new KeyValue(row, family.getKey(), column.getKey(), version.getKey(), version.getValue());
                    if (filter != null) {
                        Filter.ReturnCode code = filter.filterKeyValue(cell);
                        if (code == Filter.ReturnCode.NEXT_ROW) {
                            break;
                        }
                        if (code != Filter.ReturnCode.INCLUDE && code != Filter.ReturnCode.INCLUDE_AND_NEXT_COL) {
                            continue;
                        }
                        cell = filter.transformCell(cell);
                    }
                    cells.add(cell);
                    taken++;
                }
            }
        }
        if (filter != null) {
            filter.filterRowCells(cells);
            if (filter.hasFilterRow() && filter.filterRow()) {
                return null;
            }
        }
        return cells;
    }

    private Object[] openScanner(HttpExchange exchange, String rawTable, Table table, byte[] body) throws Exception {
        ScannerModel model = new ScannerModel();
        model.getObjectFromMessage(body);
        Filter filter = model.getFilter() == null ? null : ScannerModel.buildFilter(model.getFilter());
        byte[][] columns = model.getColumns().toArray(new byte[0][]);
        Deque<Cell> cells = new ArrayDeque<>();
        NavigableMap<byte[], ?> range = model.hasEndRow()
            ? table.rows.subMap(model.getStartRow(), true, model.getEndRow(), false)
            : table.rows.tailMap(model.getStartRow(), true);
        for (byte[] row : range.keySet()) {
            if (filter != null && filter.filterAllRemaining()) {
                break;
            }
            List<Cell> selected = select(table, row, columns, model.getStartTime(), model.getEndTime(),
                model.getMaxVersions(), filter);
            if (selected != null) {
                cells.addAll(selected);
            }
        }
        String id = Long.toString(ids.incrementAndGet());
        scanners.put(id, cells);
        scannerBatch.put(id, model.getBatch());
        exchange.getResponseHeaders().set("Location",
            scheme + "://127.0.0.1:" + getPort() + "/" + rawTable + "/scanner/" + id);
        return new Object[] {201};
    }

    /** Up to the scanner's batch of cells, from at most n rows; 204 once nothing is left. */
    private Object[] scannerNext(String method, String id, String query) {
        Deque<Cell> cells = scanners.get(id);
        if (cells == null) {
            return new Object[] {404};
        }
        if (method.equals("DELETE")) {
            scanners.remove(id);
            scannerBatch.remove(id);
            return new Object[] {200};
        }
        if (cells.isEmpty()) {
            return new Object[] {204};
        }
        String rows = parameter(query, "n");
        int maxRows = rows == null ? 0 : Integer.parseInt(rows);
        CellSetModel model = new CellSetModel();
        List<Cell> row = new ArrayList<>();
        int count = scannerBatch.get(id);
        while (count-- > 0 && !cells.isEmpty()) {
            Cell cell = cells.peek();
            if (!row.isEmpty() && !CellUtil.matchingRow(cell, row.get(0))) {
                if (maxRows > 0 && --maxRows == 0) {
                    break;
                }
                model.addRow(toRow(CellUtil.cloneRow(row.get(0)), row));
                row = new ArrayList<>();
            }
            row.add(cells.poll());
        }
        model.addRow(toRow(CellUtil.cloneRow(row.get(0)), row));
        return ok(model.createProtobufOutput());
    }

    /** The value of the query's parameter name, or null when the query does not hold it. */
    private static String parameter(String query, String name) {
        if (query != null) {
            for (String p : query.split("&")) {
                if (p.startsWith(name + "=")) {
                    return p.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private static RowModel toRow(byte[] key, List<Cell> cells) {
        RowModel row = new RowModel(key);
        for (Cell cell : cells) {
            row.addCell(new CellModel(CellUtil.cloneFamily(cell), CellUtil.cloneQualifier(cell), cell.getTimestamp(),
                CellUtil.cloneValue(cell)));
        }
        return row;
    }

    private static Object[] ok(TableListModel model) {
        return ok(model.createProtobufOutput());
    }

    private static Object[] ok(byte[] body) {
        return new Object[] {200, body};
    }

    private static String decode(String raw) throws IOException {
        return URLDecoder.decode(raw, StandardCharsets.UTF_8.name());
    }
}
