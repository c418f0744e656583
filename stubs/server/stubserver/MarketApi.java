/*
 * Server stand-in, part of StubServer: the store on the main API. The home showcase (its product
 * rows are product queries run on the products), the category tree, tags, products filtered by the
 * list keys (i_/o_ categories, user, persons, tags, sptags; sort, bought, minprice, maxprice,
 * search, group, bookmark) and paged, persons with search and paging and their likes per user, a
 * product with its sections, items and files, bookmarks per user, and reviews counted into the
 * product's rating. File and image paths of the seed are served from this server (media by
 * MediaApi, each image as a solid colour one made for its path).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MarketApi {

    static void register(StubServer server) {
        JSONObject data = server.data("market");

        // The blocks of the showcase of the type and reference, by sort_no; a row of products is
        // the product query in its reference.
        server.route(StubServer.MAIN, "GET", "v1/vitrin", request -> {
            JSONObject vitrin = null;
            JSONArray vitrins = data.getJSONArray("vitrins");
            for (int i = 0; i < vitrins.length(); i++)
                if (String.valueOf(vitrins.getJSONObject(i).getInt("type")).equals(request.param("type"))
                        && String.valueOf(vitrins.getJSONObject(i).getInt("reference")).equals(request.param("reference")))
                    vitrin = vitrins.getJSONObject(i);
            if (vitrin == null)
                throw new StubServer.HttpError(404, "no such showcase");
            List<JSONObject> blocks = objects(vitrin.getJSONArray("blocks"));
            blocks.sort(Comparator.comparingInt(block -> block.optInt("sort_no")));
            JSONArray answer = new JSONArray();
            for (JSONObject seed : blocks) {
                JSONObject block = new JSONObject(seed.toString());
                block.remove("slides");
                int type = block.getInt("type");
                if (type == 1) {
                    Map<String, String> query = new HashMap<>();
                    for (String pair : block.getString("reference").split("&"))
                        if (pair.contains("="))
                            query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                    block.put("data", cards(server, products(server, data, query, null)));
                } else if (type == 2) {
                    block.put("data", product(server, data, product(data, block.getInt("reference")), null));
                } else {
                    JSONArray slides = new JSONArray();
                    for (JSONObject slide : objects(seed.getJSONArray("slides")))
                        slides.put(StubServer.obj("imagefile", url(server, slide.getString("imagefile")), "link", slide.getString("link")));
                    block.put("data", slides);
                }
                block.put("bgimage", url(server, block.optString("bgimage")));
                answer.put(block);
            }
            return StubServer.Response.ok(StubServer.obj("status", true, "blocks", answer, "ads", vitrin.getJSONArray("ads")));
        });

        // The tags of a type (and of a provider, when one is given).
        server.route(StubServer.MAIN, "GET", "v1/tags", request -> {
            JSONArray tags = new JSONArray();
            for (JSONObject tag : objects(data.getJSONArray("tags")))
                if (String.valueOf(tag.getInt("type")).equals(request.param("type"))
                        && (empty(request.param("user_id")) || String.valueOf(tag.optInt("user_id")).equals(request.param("user_id"))))
                    tags.put(new JSONObject(tag.toString()).put("image", url(server, tag.optString("image"))));
            return StubServer.Response.ok(StubServer.obj("status", true, "tags", tags));
        });

        // The category tree: children under their parent, each with its count of products.
        server.route(StubServer.MAIN, "GET", "v1/categories", request ->
                StubServer.Response.ok(StubServer.obj("status", true, "categories", categories(server, data, 0))));

        // A page of the products that the filters select, in the order asked.
        server.route(StubServer.MAIN, "GET", "v2/products", request -> {
            List<JSONObject> products = products(server, data, params(request), server.authUser(request));
            int perPage = request.intParam("perpage", 24);
            int from = Math.max(0, (request.intParam("page", 1) - 1) * perPage);
            List<JSONObject> page = products.subList(Math.min(from, products.size()), Math.min(from + perPage, products.size()));
            return StubServer.Response.ok(StubServer.obj("status", true, "products", cards(server, page), "total", products.size()));
        });

        // Persons, of a product when product_id is given, searched by name, a page at a time.
        server.route(StubServer.MAIN, "GET", "v1/persons", request -> {
            int productId = request.intParam("product_id", 0);
            Set<Integer> cast = productId > 0 ? ids(product(data, productId), "persons") : null;
            String search = search(request.param("search"));
            List<JSONObject> persons = new ArrayList<>();
            for (JSONObject person : objects(data.getJSONArray("persons")))
                if ((cast == null || cast.contains(person.getInt("person_id"))) && (search == null
                        || (person.getString("name_fa") + " " + person.getString("name_en")).toLowerCase(Locale.ROOT).contains(search)))
                    persons.add(person);
            int perPage = request.intParam("per_page", 24);
            int from = Math.max(0, (request.intParam("page", 1) - 1) * perPage);
            JSONArray page = new JSONArray();
            for (JSONObject person : persons.subList(Math.min(from, persons.size()), Math.min(from + perPage, persons.size())))
                page.put(person(server, person, null));
            return StubServer.Response.ok(StubServer.obj("status", true, "persons", page));
        });

        server.route(StubServer.MAIN, "GET", "v1/person", request -> StubServer.Response.ok(StubServer.obj("status", true,
                "person", person(server, person(data, request.intParam("id", 0)), server.authUser(request)))));

        // The user likes the person, once.
        server.route(StubServer.MAIN, "POST", "v1/person/like", request -> {
            int userId = server.requireUser(request).getInt("id");
            JSONObject person = person(data, request.intParam("id", 0));
            if (!ids(person, "liked_by").contains(userId))
                person.getJSONArray("liked_by").put(userId);
            return StubServer.Response.ok(StubServer.obj("status", true, "msg", "", "likes", person.getJSONArray("liked_by").length()));
        });

        server.route(StubServer.MAIN, "GET", "v1/personfiles", request -> {
            JSONArray files = new JSONArray(), seed = person(data, request.intParam("id", 0)).getJSONArray("files");
            for (int i = 0; i < seed.length(); i++)
                files.put(StubServer.obj("file", url(server, seed.getString(i))));
            return StubServer.Response.ok(StubServer.obj("status", true, "personfiles", files));
        });

        // A product as the user sees it; each view counts.
        server.route(StubServer.MAIN, "GET", "v1/product", request -> {
            JSONObject product = product(data, request.intParam("id", 0));
            product.put("views", product.getInt("views") + 1);
            return StubServer.Response.ok(StubServer.obj("status", true,
                    "product", product(server, data, product, server.authUser(request))));
        });

        // Bookmarks the product for the user, or removes the bookmark.
        server.route(StubServer.MAIN, "POST", "v1/product/bookmark", request -> {
            int userId = server.requireUser(request).getInt("id");
            int productId = product(data, request.intParam("id", 0)).getInt("id");
            JSONArray bookmarks = data.getJSONArray("bookmarks");
            for (int i = 0; i < bookmarks.length(); i++)
                if (bookmarks.getJSONObject(i).getInt("user_id") == userId && bookmarks.getJSONObject(i).getInt("product_id") == productId) {
                    bookmarks.remove(i);
                    return StubServer.Response.ok(StubServer.obj("status", true, "bookmarked", false));
                }
            bookmarks.put(StubServer.obj("user_id", userId, "product_id", productId));
            return StubServer.Response.ok(StubServer.obj("status", true, "bookmarked", true));
        });

        // The user's review (1 to 5 stars) of the product; a second one replaces the first.
        server.route(StubServer.MAIN, "POST", "v1/product/review", request -> {
            int userId = server.requireUser(request).getInt("id");
            int productId = product(data, request.intParam("product_id", 0)).getInt("id");
            float rate = Float.parseFloat(request.param("rate"));
            if (rate < 1 || rate > 5)
                throw new StubServer.HttpError(422, "the rate must be 1 to 5");
            JSONArray reviews = data.getJSONArray("reviews");
            for (int i = reviews.length() - 1; i >= 0; i--)
                if (reviews.getJSONObject(i).getInt("user_id") == userId && reviews.getJSONObject(i).getInt("product_id") == productId)
                    reviews.remove(i);
            reviews.put(StubServer.obj("product_id", productId, "user_id", userId, "rate", Math.round(rate),
                    "text", request.param("text")));
            return StubServer.Response.ok(StubServer.obj("status", true, "msg", ""));
        });

        Set<String> images = new HashSet<>();
        images(data, images);
        for (String path : images)
            server.route(StubServer.MAIN, "GET", path, request -> ServiceApi.image(path));
    }

    /** The image paths (img/...) that the seed names anywhere in it. */
    static void images(Object json, Set<String> paths) {
        if (json instanceof JSONObject)
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); )
                images(((JSONObject) json).opt(keys.next()), paths);
        else if (json instanceof JSONArray)
            for (int i = 0; i < ((JSONArray) json).length(); i++)
                images(((JSONArray) json).opt(i), paths);
        else if (json instanceof String && ((String) json).startsWith("img/"))
            paths.add((String) json);
    }

    /** The products the list keys select, sorted as asked. */
    static List<JSONObject> products(StubServer server, JSONObject data, Map<String, String> query, JSONObject user) throws Exception {
        List<JSONObject> products = new ArrayList<>();
        String search = search(query.get("search"));
        for (JSONObject product : objects(data.getJSONArray("products"))) {
            boolean in = inCategories(data, product, list(query.get("i_categories")), true)
                    && inCategories(data, product, list(query.get("o_categories")), false)
                    && has(Collections.singleton(product.getInt("user_id")), query, "user")
                    && has(ids(product, "persons"), query, "persons")
                    && has(ids(product, "tags"), query, "tags")
                    && has(ids(product, "sptags"), query, "sptags")
                    && (empty(query.get("minprice")) || product.getInt("price") >= Integer.parseInt(query.get("minprice")))
                    && (empty(query.get("maxprice")) || product.getInt("price") <= Integer.parseInt(query.get("maxprice")))
                    && (search == null || product.getString("title").toLowerCase(Locale.ROOT).contains(search))
                    && (empty(query.get("group")) || query.get("group").equals(product.optString("group")))
                    && (empty(query.get("bought")) || owns(server, user, product))
                    && (empty(query.get("bookmark")) || bookmarked(data, user, product));
            if (in)
                products.add(product);
        }
        String sort = query.getOrDefault("sort", "");
        if (sort.equals("newer"))
            products.sort(Comparator.comparing((JSONObject p) -> p.optString("created")).reversed());
        else if (sort.equals("title"))
            products.sort(Comparator.comparing(p -> p.optString("title")));
        else if (sort.equals("mostvisited"))
            products.sort(Comparator.comparingInt((JSONObject p) -> p.optInt("views")).reversed());
        else if (sort.equals("highprice"))
            products.sort(Comparator.comparingInt((JSONObject p) -> p.optInt("price")).reversed());
        else if (sort.startsWith("random"))
            Collections.shuffle(products);
        return products;
    }

    /** i_KEY needs one of the listed ids, o_KEY none of them. */
    static boolean has(Set<Integer> ids, Map<String, String> query, String key) {
        Set<Integer> in = list(query.get("i_" + key)), out = list(query.get("o_" + key));
        return (in == null || !Collections.disjoint(ids, in)) && (out == null || Collections.disjoint(ids, out));
    }

    /** Whether a category of the product, or a parent of one, is listed (or, for exclude, none). */
    static boolean inCategories(JSONObject data, JSONObject product, Set<Integer> listed, boolean include) throws Exception {
        if (listed == null)
            return true;
        for (int id : ids(product, "categories"))
            for (JSONObject category = StubServer.findById(data.getJSONArray("categories"), id); category != null;
                 category = StubServer.findById(data.getJSONArray("categories"), category.getInt("parent_id")))
                if (listed.contains(category.getInt("id")))
                    return include;
        return !include;
    }

    static JSONArray categories(StubServer server, JSONObject data, int parentId) throws Exception {
        JSONArray level = new JSONArray();
        for (JSONObject category : objects(data.getJSONArray("categories"))) {
            if (category.getInt("parent_id") != parentId)
                continue;
            JSONArray children = categories(server, data, category.getInt("id"));
            int count = products(server, data, Collections.singletonMap("i_categories", String.valueOf(category.getInt("id"))), null).size();
            level.put(StubServer.obj("id", category.getInt("id"), "name", category.getString("name"), "parent_id", parentId,
                    "product_count", count, "user_id", 1, "sort_no", category.getInt("sort_no"),
                    "data", StubServer.obj("image", url(server, category.optString("image"))),
                    "have_child", children.length() > 0, "children", children));
        }
        return level;
    }

    /** The fields of a product card. */
    static JSONArray cards(StubServer server, List<JSONObject> products) throws Exception {
        JSONArray cards = new JSONArray();
        for (JSONObject product : products)
            cards.put(StubServer.obj("id", product.getInt("id"), "title", product.getString("title"),
                    "thumbnail", url(server, product.optString("thumbnail")), "price", product.getInt("price")));
        return cards;
    }

    /** The whole product for the user: rating, bookmark, access, and absolute file links. */
    static JSONObject product(StubServer server, JSONObject data, JSONObject seed, JSONObject user) throws Exception {
        JSONObject product = new JSONObject(seed.toString());
        int id = product.getInt("id");
        product.put("thumbnail", url(server, product.optString("thumbnail")));
        product.put("image", url(server, product.optString("image")));
        int[] counts = new int[5];
        int sum = 0, total = 0;
        for (JSONObject review : objects(data.getJSONArray("reviews")))
            if (review.getInt("product_id") == id) {
                counts[review.getInt("rate") - 1]++;
                sum += review.getInt("rate");
                total++;
            }
        JSONObject count = new JSONObject();
        for (int i = 0; i < 5; i++)
            count.put(String.valueOf(i), counts[i]);
        product.put("rate", StubServer.obj("avg", String.format(Locale.US, "%.1f", total == 0 ? 0f : (float) sum / total),
                "sum", total, "count", count));
        product.put("bookmarked", bookmarked(data, user, seed));
        product.put("full_access", product.getInt("price") <= 0 || owns(server, user, seed));
        JSONArray categories = new JSONArray();
        for (int categoryId : ids(seed, "categories"))
            categories.put(new JSONObject(StubServer.findById(data.getJSONArray("categories"), categoryId).toString()));
        product.put("categories", categories);
        for (String key : new String[]{"tags", "sptags"}) {
            JSONArray tags = new JSONArray();
            for (int tagId : ids(seed, key))
                tags.put(StubServer.findById(data.getJSONArray("tags"), tagId));
            product.put(key, tags);
        }
        for (JSONObject section : objects(product.getJSONArray("sections"))) {
            section.put("product_id", id);
            for (JSONObject item : objects(section.getJSONArray("items"))) {
                item.put("section_id", section.getInt("id"));
                links(server, item.getJSONArray("files"));
            }
        }
        links(server, product.getJSONArray("files"));
        return product;
    }

    static void links(StubServer server, JSONArray files) throws Exception {
        for (JSONObject file : objects(files))
            file.put("link", url(server, file.getString("link")));
    }

    static JSONObject person(StubServer server, JSONObject seed, JSONObject user) throws Exception {
        JSONObject person = new JSONObject(seed.toString());
        person.remove("files");
        person.remove("liked_by");
        person.put("profile_image", url(server, seed.optString("profile_image")));
        person.put("likes", seed.getJSONArray("liked_by").length());
        person.put("is_liked", user != null && ids(seed, "liked_by").contains(user.getInt("id")));
        return person;
    }

    /** Whether the user owns the product. */
    static boolean owns(StubServer server, JSONObject user, JSONObject product) throws Exception {
        return user != null && PurchaseApi.owns(server, user.getInt("id"), "product", product.getInt("id"));
    }

    static boolean bookmarked(JSONObject data, JSONObject user, JSONObject product) throws Exception {
        for (JSONObject bookmark : objects(data.getJSONArray("bookmarks")))
            if (user != null && bookmark.getInt("user_id") == user.getInt("id") && bookmark.getInt("product_id") == product.getInt("id"))
                return true;
        return false;
    }

    static JSONObject product(JSONObject data, int id) throws Exception {
        JSONObject product = StubServer.findById(data.getJSONArray("products"), id);
        if (product == null)
            throw new StubServer.HttpError(404, "no such product");
        return product;
    }

    static JSONObject person(JSONObject data, int id) throws Exception {
        for (JSONObject person : objects(data.getJSONArray("persons")))
            if (person.getInt("person_id") == id)
                return person;
        throw new StubServer.HttpError(404, "no such person");
    }

    /** A path of this server made absolute; an empty path stays empty, an address stays. */
    static String url(StubServer server, String path) {
        return path.isEmpty() || path.contains(":") ? path : server.baseUrl() + StubServer.MAIN + "/" + path;
    }

    /** The search text, lower case: the app sends it URL-encoded once more. */
    static String search(String text) {
        if (empty(text))
            return null;
        try {
            text = URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // not encoded
        }
        return text.toLowerCase(Locale.ROOT);
    }

    static Map<String, String> params(StubServer.Request request) {
        Map<String, String> params = new HashMap<>(request.query);
        params.putAll(request.form);
        return params;
    }

    /** The ids of a comma list, or null for none. */
    static Set<Integer> list(String text) {
        if (empty(text))
            return null;
        Set<Integer> ids = new HashSet<>();
        for (String id : text.split(","))
            ids.add(Integer.parseInt(id.trim()));
        return ids;
    }

    static Set<Integer> ids(JSONObject json, String key) throws Exception {
        Set<Integer> ids = new HashSet<>();
        JSONArray array = json.getJSONArray(key);
        for (int i = 0; i < array.length(); i++)
            ids.add(array.getInt(i));
        return ids;
    }

    static List<JSONObject> objects(JSONArray array) throws Exception {
        List<JSONObject> objects = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            objects.add(array.getJSONObject(i));
        return objects;
    }

    static boolean empty(String text) {
        return text == null || text.isEmpty();
    }
}
