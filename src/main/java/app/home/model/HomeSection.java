/*
 * Parses one home page section. parse reads the shared fields (title, reference target, title and
 * background colors, background image), then uses the numeric type to fill one payload: type 1
 * fills products, 2 fills product, 3 and 4 fill links, 5 fills person and 6 fills persons. The
 * constructor creates empty products, links and persons lists. For other types, or when a list's
 * data array is missing, those stay empty rather than null, while product and person stay null.
 * sectionId is set only by the constructor.
 */
package app.home.model;

import static app.util.AppUtils.optStringOrEmpty;

import android.content.Context;
import android.graphics.Color;

import app.util.UrlUtils;

import com.welmenex.vod.market.models.Product;
import com.welmenex.vod.market.models.ProductSimple;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One home page section parsed from JSON. The type decides whether products, links or product get
 * filled, or persons or person.
 */
public class HomeSection {

    public String title = null;
    public int type;
    public String target;
    /**
     * Parsed color int, or 0 when titlecolor cannot be parsed.
     */
    public int titleColor;
    public int bgColor = 0;
    public int sectionId;
    public String bgImage;

    public List<ProductSimple> products;
    public List<Slide> links;

    // keep parsed data
    public Product product;
    public List<PersonBase> persons;
    public PersonDetail person;

    public void parse(Context context, JSONObject sectionData) {

        title = optStringOrEmpty(sectionData, "title");

        type = sectionData.optInt("type");

        target = optStringOrEmpty(sectionData, "reference");

        try {
            // Color.parseColor throws on a string it cannot read, such as "#12". The catch falls
            // back to 0, which as a color int is fully transparent.
            titleColor = Color.parseColor(optStringOrEmpty(sectionData, "titlecolor"));
        } catch (Exception e) {
            titleColor = 0;
        }

        try {
            bgColor = Color.parseColor(optStringOrEmpty(sectionData, "bgcolor"));
        } catch (Exception e) {
            bgColor = 0;
        }

        bgImage = optStringOrEmpty(sectionData, "bgimage");

        int sort_no = sectionData.optInt("sort_no");

        switch (type)
        {
            case 1: //products - Product Simple
                JSONArray dataArray = sectionData.optJSONArray("data");
                // Leaving parse here keeps the empty products list from the constructor.
                if (dataArray == null) return;

                List<ProductSimple> localProducts = new ArrayList<>();
                JSONObject object;

                ProductSimple simpleProduct;

                // A new Random on each parse picks a random material color per product, so the
                // same data can get different colors on another parse.
                Random rand = new Random();
                // nextInt(length) picks any of the colors, the last one too.
                int colorCount = UrlUtils.materialColors.length;

                for (int i = 0; i < dataArray.length(); i++) {

                    simpleProduct = new ProductSimple();

                    object = dataArray.optJSONObject(i);
                    if (object != null) {
                        simpleProduct.readBasicFields(object);
                        simpleProduct.colorRes = UrlUtils.materialColors[rand.nextInt(colorCount)];

                        localProducts.add(simpleProduct);
                    }
                }

                // Assigned once after the loop, replacing the constructor's list with the parsed
                // one.
                products = localProducts;
                break;

            case 2: //Single Product
                Product singleProduct = new Product();
                // Unlike the list cases, there is no early return here; whatever optJSONObject
                // yields, including null, goes straight to fillFromJson.
                JSONObject productData = sectionData.optJSONObject("data");
                singleProduct.fillFromJson(context, productData);
                product = singleProduct;
                break;

            // Slides and links share one parser, and both land in links as Slide objects.
            case 3: //Slides
            case 4: //links
                JSONArray linkArray = sectionData.optJSONArray("data");
                if (linkArray == null) return;

                List<Slide> localLinks = new ArrayList<>();
                JSONObject linkObject;
                Slide slide;

                for (int i = 0; i < linkArray.length(); i++) {

                    slide = new Slide();

                    linkObject = linkArray.optJSONObject(i);
                    if (linkObject != null) {
                        // org.json optString returns "" for a missing key, so a slide without
                        // imagefile or link gets empty strings, not null.
                        slide.image = linkObject.optString("imagefile");
                        slide.link = linkObject.optString("link");

                        localLinks.add(slide);
                    }
                }
                links = localLinks;
                break;

            case 6: // Person List - Person Base
                JSONArray personArray = sectionData.optJSONArray("data");
                if (personArray == null) return;

                List<PersonBase> localPersons = new ArrayList<>();
                JSONObject personObject;
                PersonBase personBase;

                for (int i = 0; i < personArray.length(); i++) {

                    personBase = new PersonBase();

                    personObject = personArray.optJSONObject(i);
                    if (personObject != null) {
                        personBase.parse(context, personObject);
                        localPersons.add(personBase);
                    }
                }
                persons = localPersons;
                break;

            // The order of case labels has no effect; type 5 is handled here even though it comes
            // after 6.
            case 5: // Person Detail
                PersonDetail personDetail = new PersonDetail();
                JSONObject personDetailObj = sectionData.optJSONObject("data");
                personDetail.parse(context, personDetailObj);
                person = personDetail;
                break;

        }
    }

    // constructor
    public HomeSection(int sectionId) {
        // init
        products = new ArrayList<>();
        links = new ArrayList<>();

        persons = new ArrayList<>();

        // keep id
        this.sectionId = sectionId;
    }
}
