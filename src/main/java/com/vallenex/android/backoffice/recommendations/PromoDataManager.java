/*
 * Fetches a list of promotions once, at construction, and keeps it in a process-wide singleton.
 * instantiate must be called off the main thread. It blocks while the edge manager parses the JSON
 * list at the given URL, turns each element into a Promoted holding its uri and scaled duration,
 * then registers the instance with the app. Callers read the array through getInstance and
 * getPromoted; the data-manager overrides do nothing.
 */
package com.vallenex.android.backoffice.recommendations;

import android.os.Looper;
import android.widget.ImageView;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.throwables.CalledFromWrongThreadException;
import com.vallenex.android.throwables.EdgeCommException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which handles Promotion fetching and parsing
 */
public class PromoDataManager extends AbsDataManager
{
    /**
     * Set only by instantiate, so getInstance returns null until instantiate has run.
     */
    private static PromoDataManager mInstance;
    private String mPromoUrl;
    private Promoted[] mPromos;

    private static final String PROMO_URL_TAG = "uri";
    private static final String PROMO_DURATION_TAG = "duration";

    protected PromoDataManager(String promoJsonUrl) throws InstantiationException
    {
        try
        {
            this.mPromoUrl = promoJsonUrl;
            // Network failures here and parse failures in the loop both surface as
            // InstantiationException, so instantiate never stores a partly built instance.
            JSONArray promoArray = ItvFusionApp.getInstance(ItvEdgeManager.class).parseList(mPromoUrl);
            int promoCount = promoArray.length();
            mPromos = new Promoted[promoCount];
            for (int i = 0; i < promoCount; i++)
            {
                JSONObject promoJson = promoArray.getJSONObject(i);
                // Each element needs a string uri and an int duration; a missing or mistyped key
                // throws JSONException.
                mPromos[i] = new Promoted(promoJson.getString(PROMO_URL_TAG), promoJson.getInt(PROMO_DURATION_TAG));
            }
        }
        catch (JSONException e)
        {
            throw new InstantiationException(e.toString());
        }
        catch (EdgeCommException e)
        {
            throw new InstantiationException(e.toString());
        }
    }

    public static void instantiate(String promoUrl, ItvFusionApp app) throws CalledFromWrongThreadException,
            InstantiationException
    {
        // The constructor does a blocking network fetch, which is why the main thread is refused.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            throw new CalledFromWrongThreadException(PromoDataManager.class.getSimpleName() +
                    " can not be instantiated from main thread");
        }
        mInstance = new PromoDataManager(promoUrl);
        ItvFusionApp.onSingletonInstantiated(mInstance);
    }

    public static PromoDataManager getInstance()
    {
        return mInstance;
    }

    public static boolean isInstantiated()
    {
        return mInstance != null;
    }

    public boolean hasPromos()
    {
        // The array is never null after construction because it is sized from the fetched list; an
        // empty list gives false.
        return mPromos.length > 0;
    }

    public Promoted[] getPromoted()
    {
        return mPromos;
    }

    public static class Promoted
    {
        private String mUrl;
        private long mDuration;

        public Promoted(String url, int duration)
        {
            this.mUrl = url;
            // Stored as the JSON value times 100, e.g. 50 becomes 5000; the long multiply keeps
            // large values from overflowing int.
            this.mDuration = duration * 100L;
        }

        public String getUrl()
        {
            return mUrl;
        }

        public long getDuration()
        {
            return mDuration;
        }
    }

    @Override
    public <T extends CommonInfo> T get(CommonInfo info) throws EdgeCommException
    {
        return null;
    }

    @Override
    public <T extends ItvCommonObject> T parse(JSONObject parent) throws EdgeCommException
    {
        return null;
    }

    @Override
    public void putThumbnail(CommonInfo info, int imgWidth, int imgHeight, ImageView imgView) throws
            InstantiationException
    {

    }

    @Override
    public void cleanup()
    {

    }
}
