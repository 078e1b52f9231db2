/*
 * Loads the bundled tracks resource as JSON and turns it into lists of ProductGroup, Piece and
 * Product objects linked to one another. The first call to any of the three getters runs
 * buildObjectGraph, which reads the raw resource, parses groups, then pieces, then products,
 * skipping any entry that fails, and finally wires the relationships by matching id strings.
 * Localised fields are chosen by the device's default locale with en-GB as the fallback, and IAP
 * ids are derived from each item's id and syllabus. The built lists are cached on the shared
 * instance, so later getter calls return the same lists.
 */
package org.ixvatec.pianopracticepartner.repository;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.ixvatec.pianopracticepartner.PracticePartnerApplication;
import org.ixvatec.pianopracticepartner.R;
import org.ixvatec.pianopracticepartner.factory.PipelineFactory;
import org.ixvatec.pianopracticepartner.model.Piece;
import org.ixvatec.pianopracticepartner.model.Product;
import org.ixvatec.pianopracticepartner.model.ProductGroup;
import org.ixvatec.pianopracticepartner.pipeline.IFilePathsPipeline;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    public static final String TAG = JSONParser.class.getSimpleName();

    /**
     * Keys inside each localised JSON object; en-GB also serves as the fallback when the device
     * locale has no entry.
     */
    private static final String JSON_KEY_EN_GB = "en-GB";
    private static final String JSON_KEY_DEFAULT = JSON_KEY_EN_GB;
    private static final String JSON_KEY_SIMP_CHINESE = "zh-Hans";
    private static final String JSON_KEY_TRAD_CHINESE = "zh-Hant";

    private static JSONParser sCurrent;

    /**
     * Read once in the constructor from the application's static context, so that context must
     * already be set when getCurrent first runs.
     */
    private Context mContext;
    /**
     * Cached results; null means the graph has not been built yet. A failed parse still leaves
     * empty lists rather than null, so the resource is not read again on later getter calls.
     */
    private ArrayList<Product> mProducts;
    private ArrayList<ProductGroup> mProductGroups;
    private ArrayList<Piece> mPieces;

    private IFilePathsPipeline mFilePathsPipeline;

    public static JSONParser getCurrent() {
        if (sCurrent == null) {
            sCurrent = new JSONParser();
        }
        return sCurrent;
    }

    public JSONParser() {
        mContext = PracticePartnerApplication.sContext;
        mFilePathsPipeline = PipelineFactory.getCurrent().getFilePathsPipeline();
    }

    public List<ProductGroup> getProductGroups() {
        if (mProductGroups == null) {
            buildObjectGraph();
        }
        return mProductGroups;
    }

    public List<Product> getProducts() {
        if (mProducts == null) {
            buildObjectGraph();
        }
        return mProducts;
    }

    public List<Piece> getPieces() {
        if (mPieces == null) {
            buildObjectGraph();
        }
        return mPieces;
    }

    /**
     * All three top-level arrays are fetched before any loop, so if any one of them is absent
     * getJSONArray throws and all three lists stay empty. A JSONException from a single entry is
     * caught inside its loop, so that entry is logged and skipped while the rest still load.
     */
    private void buildObjectGraph() {
        ArrayList<Piece> pieceList = new ArrayList<>();
        ArrayList<Product> productList = new ArrayList<>();
        ArrayList<ProductGroup> productGroupList = new ArrayList<>();
        try {
            JSONObject trackObj = getTracksObject();
            JSONArray trackArr = trackObj.getJSONArray("tracks");
            JSONArray groupArr = trackObj.getJSONArray("productGroups");
            JSONArray productArr = trackObj.getJSONArray("products");

            if (groupArr != null) {
                for (int i=0;i<groupArr.length();i++){
                    JSONObject jsonObj = groupArr.getJSONObject(i);
                    try {
                        ProductGroup group = productGroupFromJsonObject(jsonObj);
                        productGroupList.add(group);
                    } catch (JSONException ex) {
                        Log.e(TAG, "Error parsing this product group json", ex);
                    }
                }
            }

            if (trackArr != null) {
                for (int i=0;i<trackArr.length();i++){
                    JSONObject jsonObj = trackArr.getJSONObject(i);
                    try {
                        Piece track = pieceFromJsonObject(jsonObj);
                        pieceList.add(track);
                    } catch (JSONException ex) {
                        Log.e(TAG, "Error parsing this piece json", ex);
                    }
                }
            }

            if (productArr != null) {
                for (int i=0;i<productArr.length();i++){
                    JSONObject jsonObj = productArr.getJSONObject(i);
                    try {
                        Product product = productFromJsonObject(jsonObj);
                        productList.add(product);
                    } catch (JSONException ex) {
                        Log.e(TAG, "Error parsing this product json", ex);
                    }
                }
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Error parsing json", ex);
        } catch (IOException ex) {
            Log.e(TAG, "Error parsing json", ex);
        }

        // Assigned after the try so the cache is filled even when parsing failed part way, leaving
        // whatever entries were parsed before the error.
        mPieces = pieceList;
        mProducts = productList;
        mProductGroups = productGroupList;

        // Linking needs all three lists in place, so it runs last.
        addRelationships();
    }

    /**
     * A missing groupId or name object throws, and the caller then skips this group.
     */
    private ProductGroup productGroupFromJsonObject(JSONObject jsonObj) throws JSONException {

        ProductGroup group = new ProductGroup();

        group.setGroupId(jsonObj.getString("groupId"));
        group.setName(getLocalisedFromObjectForKey(jsonObj, "name"));

        return group;
    }

    /**
     * Syllabus is resolved first because the IAP id is derived from it; an absent syllabus becomes
     * "", which getIapId returns as the bare productId. productId, name and inGroups are required
     * and a missing one throws so the product is skipped, while inProducts, requires and exclusive
     * are optional. Here name is read as a plain string, not a localised object.
     */
    private Product productFromJsonObject(JSONObject jsonObj) throws JSONException {

        Product product = new Product();

        if (jsonObj.has("syllabus")) {
            product.setSyllabus(getLocalisedFromObjectForKey(jsonObj, "syllabus"));
        } else {
            product.setSyllabus("");
        }

        product.setProductId(jsonObj.getString("productId"));
        product.setIapId(getIapId(product.getProductId(), product.getSyllabus()));
        product.setName(jsonObj.getString("name"));
        product.setInGroupIds(getStringListFromJsonArray(jsonObj.getJSONArray("inGroups")));

        if (jsonObj.has("inProducts")) {
            product.setInProductIds(getStringListFromJsonArray(jsonObj.getJSONArray("inProducts")));
        }

        if (jsonObj.has("requires")) {
            product.setRequiresIds(getStringListFromJsonArray(jsonObj.getJSONArray("requires")));
        }

        if (jsonObj.has("exclusive")) {
            product.setExclusiveIds(getStringListFromJsonArray(jsonObj.getJSONArray("exclusive")));
        }

        // Every parsed product starts as not owned by the user.
        product.setOwnedByUser(false);

        return product;
    }

    /**
     * Unlike a product, a piece with no syllabus gets no IAP id at all. Every localised field
     * except syllabus is required, since getJSONObject throws when a key is absent, and
     * performanceTrackName, quantizedTrackName, count, inProducts and order are required too; any
     * missing one makes the caller skip the piece.
     */
    private Piece pieceFromJsonObject(JSONObject jsonObj) throws JSONException {

        Piece piece = new Piece();

        if (jsonObj.has("syllabus")) {
            piece.setSyllabus(getLocalisedFromObjectForKey(jsonObj, "syllabus"));
        } else {
            piece.setSyllabus("");
        }

        piece.setPieceId(jsonObj.getString("trackId"));
        if (!"".equals(piece.getSyllabus())) {
            piece.setIapId(getIapId(piece.getPieceId(), piece.getSyllabus()));
        }
        piece.setName(getLocalisedFromObjectForKey(jsonObj, "trackTitle"));
        piece.setSubTitle(getLocalisedFromObjectForKey(jsonObj, "subTitle"));
        piece.setComposer(getLocalisedFromObjectForKey(jsonObj, "composer"));
        piece.setArranger(getLocalisedFromObjectForKey(jsonObj, "arranger"));
        piece.setList(getLocalisedFromObjectForKey(jsonObj, "list"));
        piece.setNumber(getLocalisedFromObjectForKey(jsonObj, "number"));
        piece.setListNumber(getLocalisedFromObjectForKey(jsonObj, "listNumber"));
        piece.setGrade(getLocalisedFromObjectForKey(jsonObj, "grade"));
        piece.setPieceNotes(getLocalisedFromObjectForKey(jsonObj, "pieceNotes"));
        piece.setPerformancePieceName(jsonObj.getString("performanceTrackName"));
        piece.setQuantizedPieceName(jsonObj.getString("quantizedTrackName"));
        piece.setCount(jsonObj.getBoolean("count"));
        piece.setInProductIds(getStringListFromJsonArray(jsonObj.getJSONArray("inProducts")));
        piece.setExclusiveIds(getStringListFromJsonArray(jsonObj.getJSONArray("inProducts")));
        piece.setOrder(jsonObj.getInt("order"));

        // Runs during parsing, before any relationships exist; a piece that failed on an earlier
        // field never reaches this call.
        mFilePathsPipeline.updateOnDevice(piece);

        return piece;
    }

    /**
     * Loops over products only; groups and pieces are linked from the product side, and each
     * membership link is recorded on both objects.
     */
    private void addRelationships() {
        for (Product product : mProducts) {
            addProductGroupRelationships(product);
            addProductRelationships(product);
            addPieceRelationships(product);
        }
    }

    /**
     * A product can belong to several groups; ids in inGroups that match no parsed group are
     * ignored.
     */
    private void addProductGroupRelationships(Product product) {
        for (ProductGroup productGroup : mProductGroups) {
            if (product.getInGroupIds().contains(productGroup.getGroupId())) {
                product.addProductGroup(productGroup);
                productGroup.addProduct(product);
            }
        }
    }

    /**
     * For each other product: if it lists this product in inProducts it becomes a sub-product of
     * this one, and this product's exclusive and requires id lists are turned into object links.
     * Because every product runs this loop, a parent link is added when the parent's own turn
     * comes.
     */
    private void addProductRelationships(Product product) {
        for (Product otherProduct : mProducts) {
            if (product.getProductId() == otherProduct.getProductId()) {
                continue;
            }
            if (otherProduct.getInProductIds().contains(product.getProductId())) {
                otherProduct.addParentProduct(product);
                product.addSubProduct(otherProduct);
            }
            if (product.getExclusiveIds().contains(otherProduct.getProductId())) {
                product.addExclusive(otherProduct);
            }
            if (product.getRequiresIds().contains(otherProduct.getProductId())) {
                product.addRequires(otherProduct);
            }
        }
    }

    /**
     * A piece is linked both ways to each product named in its inProducts, and gains an exclusive
     * link for each product named in its exclusive ids.
     */
    private void addPieceRelationships(Product product) {
        for (Piece piece : mPieces) {
            if (piece.getInProductIds().contains(product.getProductId())) {
                product.addPiece(piece);
                piece.addProduct(product);
            }
            if (piece.getExclusiveIds().contains(product.getProductId())) {
                piece.addExclusive(product);
            }
        }
    }

    /**
     * Each element is converted with toString, so a numeric id such as 12 becomes "12" and still
     * matches string ids.
     */
    private List<String> getStringListFromJsonArray(JSONArray jsonArray) throws JSONException {

        List<String> stringList = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            stringList.add(jsonArray.get(i).toString());
        }

        return stringList;
    }

    /**
     * Reads the whole resource as UTF-8 text in 1024-character chunks before parsing. The stream
     * is closed in finally even if reading fails, and the IOException then reaches
     * buildObjectGraph.
     */
    private JSONObject getTracksObject() throws JSONException, IOException {

        InputStream is = mContext.getResources().openRawResource(R.raw.tracks);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }

        String jsonString = writer.toString();
        writer.close();

        return new JSONObject(jsonString);
    }

    /**
     * Looks up key as a nested object of translations and picks the entry for the device locale,
     * then en-GB, otherwise returning the nested object's JSON text. For example
     * {"en-GB":"Minuet"} on a device whose locale has no entry yields "Minuet". A missing key
     * makes getJSONObject throw.
     */
    private String getLocalisedFromObjectForKey(JSONObject jsonObj, String key)
            throws JSONException {

        String desiredKey = getLocaleString();

        JSONObject localisedObj = jsonObj.getJSONObject(key);
        if (localisedObj == null) {
            return null;
        }

        if (localisedObj.has(desiredKey)) {
            return localisedObj.getString(desiredKey);
        }

        if (localisedObj.has(JSON_KEY_DEFAULT)) {
            return localisedObj.getString(JSON_KEY_DEFAULT);
        }

        return localisedObj.toString();
    }

    /**
     * Locale.toString uses underscores, as in "zh_CN", while the JSON keys use hyphenated tags, so
     * the three supported locales are mapped to their JSON keys, for example "zh_CN" becomes
     * "zh-Hans". Any other locale string is returned as is and only matches a JSON key spelled the
     * same way.
     */
    private String getLocaleString() {
        String key = Locale.getDefault().toString();
        if (Locale.UK.toString().equals(key)) {
            key = JSON_KEY_EN_GB;
        } else if (Locale.SIMPLIFIED_CHINESE.toString().equals(key)) {
            key = JSON_KEY_SIMP_CHINESE;
        } else if (Locale.TRADITIONAL_CHINESE.toString().equals(key)) {
            key = JSON_KEY_TRAD_CHINESE;
        }

        return key;
    }

    /**
     * Adds the syllabus start year when the id does not already contain it. For example, "grade1"
     * under "2019 & 2020" becomes "org.ixvatec.pianopracticepartner.2019grade1", while "2019grade1"
     * becomes "org.ixvatec.pianopracticepartner.2019grade1". Any other syllabus returns the id
     * unchanged.
     */
    private String getIapId(String id, String syllabus) {
        if ("2021 & 2022".equals(syllabus)) {
            // This is a substring test anywhere in the id, so an id such as "grade2021x" also gets
            // no year prefix.
            if (!id.contains("2021")) {
                return "org.ixvatec.pianopracticepartner.2021" + id;
            }

            return "org.ixvatec.pianopracticepartner." + id;
        }
        if ("2019 & 2020".equals(syllabus)) {
            if (!id.contains("2019")) {
                return "org.ixvatec.pianopracticepartner.2019" + id;
            }

            return "org.ixvatec.pianopracticepartner." + id;
        }
        if ("2017 & 2018".equals(syllabus)) {
            if (!id.contains("2017")) {
                return "org.ixvatec.pianopracticepartner.2017" + id;
            }

            return "org.ixvatec.pianopracticepartner." + id;
        }

        return id;
    }
}
