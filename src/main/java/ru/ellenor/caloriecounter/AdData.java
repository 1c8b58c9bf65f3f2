/*
 * Manages the app's ads as one shared object: AdMob and Ivengo banner views, one interstitial from
 * each network, and a remove-ad button. The views and button are handed in through the setters and
 * must be set before the matching load methods, which use them directly. loadIvengoAdView requests
 * an Ivengo banner and installs a listener; if that banner fails, the listener hides it and falls
 * back to loading the AdMob banner. m_removeAdButtonVisible records whether the button should
 * appear, and it is applied each time a banner becomes visible. showInterstitial picks whichever
 * network's interstitial is available, trying Ivengo first.
 */
package ru.ellenor.caloriecounter;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ivengo.ads.AdType;
import com.ivengo.ads.AdViewListener;
import com.ivengo.ads.Interstitial;
import com.ivengo.ads.Request;

import java.net.URL;

import ru.ellenor.caloriecounter.protect.Protect;
import ru.ellenor.caloriecounter.utils.Utils;

public class AdData
{
    private com.google.android.gms.ads.AdView m_adMobAdView = null;
    private com.ivengo.ads.AdView m_ivengoAdView = null;
    private Button m_removeAdButton = null;
    private InterstitialAd m_adMobInterstitialAd = null;
    private Interstitial m_ivengoInterstitialAd = null;
    /**
     * Records whether the remove-ad button is wanted; it can differ from the button's real
     * visibility, which is only set to this value when a banner is shown.
     */
    private boolean m_removeAdButtonVisible = false;
    /**
     * Set by setFirstStart and cleared by the next onAdmobAdLoaded, which then reveals the banner
     * after a delay instead of at once.
     */
    private boolean m_isFirstStart = false;

    private static AdData m_instance = null;
    
    private AdData()
    {
    }
    
    /**
     * Created on the first call and shared by all later callers.
     */
    public static AdData getInstance()
    {
        if (m_instance == null)
        {
            m_instance = new AdData();
        }
        
        return m_instance;
    }
        
    /**
     * Nothing is loaded when the purchase is confirmed, or when the purchase check throws
     * NoInternetException. Only a successful load is handled, so after a failed load the field
     * keeps its earlier value, either null or an older ad.
     */
    public void loadAdmobInterstitialAd(final Context context)
    {
        try
        {
            boolean purchased = Protect.getInstance().isPurchased(context);   
            if (purchased)
            {
                return;
            }

            AdRequest.Builder builder = new AdRequest.Builder();
            AdRequest adRequest = builder.build();

            InterstitialAd.load(context, context.getString(R.string.admob_interstitial_unit_id), adRequest, new InterstitialAdLoadCallback()
            {
                @Override
                public void onAdLoaded(InterstitialAd admobInterstitialAd)
                {
                    m_adMobInterstitialAd = admobInterstitialAd;
                };
            });
        }
        catch (Protect.NoInternetException e)
        {
        }
    }    

    public Interstitial getIvengoInterstitialAd()
    {
        return m_ivengoInterstitialAd;
    }
        
    /**
     * Must run before loadIvengoInterstitialAd, which calls loadRequest on this field without a
     * null check.
     */
    public void initIvengoInterstitialAd()
    {
        m_ivengoInterstitialAd = new Interstitial(AdType.BANNER_FULLSCREEN);
    }
    
    public void loadIvengoInterstitialAd(Context context)
    {
        Request ivengoRequest = createIvengoRequest(context);
        m_ivengoInterstitialAd.loadRequest(ivengoRequest);    
    }
    
    public void setAdmobAdView(com.google.android.gms.ads.AdView adView)
    {
        m_adMobAdView = adView;
    }
    
    public com.google.android.gms.ads.AdView getAdmobAdView()
    {
        return m_adMobAdView;
    }
    
    public void setIvengoAdView(com.ivengo.ads.AdView adView)
    {
        m_ivengoAdView = adView;
    }
    
    public com.ivengo.ads.AdView getIvengoAdView()
    {
        return m_ivengoAdView;
    }
    
    public Button getRemoveAdButton()
    {
        return m_removeAdButton;
    }    
    
    public void loadAdmobAdView(Context context)
    {
        AdRequest.Builder builder = new AdRequest.Builder();
        AdRequest adRequest = builder.build();
        m_adMobAdView.loadAd(adRequest);
    }
    
    /**
     * Sets the standard banner type again before every request, so each reload after a skip or
     * finish asks for the same format.
     */
    protected void internalLoadIvengoAdView(Activity activity)
    {
        m_ivengoAdView.setAdType(AdType.BANNER_STANDART);
        Request ivengoRequest = createIvengoRequest(activity);
        m_ivengoAdView.loadRequest(ivengoRequest);        
    }
    
    /**
     * The listener keeps the banner cycling. When a banner is shown, the remembered button state
     * is applied. A skip or finish hides the button and requests the next banner. An error hides
     * the button and the Ivengo view and switches to AdMob.
     */
    public void loadIvengoAdView(final Activity activity)
    {
        m_ivengoAdView.setAdViewListener(new AdViewListener()
        {
            @Override
            public void onAdViewShowAd(com.ivengo.ads.AdView adView)
            {
                if (m_removeAdButton != null)
                {
                    m_removeAdButton.setVisibility(m_removeAdButtonVisible ? View.VISIBLE : View.GONE);
                }
            }
            
            @Override
            public void onAdViewSkipAd(com.ivengo.ads.AdView adView)
            {
                if (m_removeAdButton != null)
                {
                    m_removeAdButton.setVisibility(View.GONE);
                }
                
                internalLoadIvengoAdView(activity);
            }
            
            @Override
            public void onAdViewReceiveAd(com.ivengo.ads.AdView adView)
            {
            }
            
            @Override
            public void onAdViewFailWithError(com.ivengo.ads.AdView adView, com.ivengo.ads.Error error)
            {
                if (m_removeAdButton != null)
                {
                    m_removeAdButton.setVisibility(View.GONE);
                }        
                            
                // After an error no new Ivengo request is made; the AdMob banner replaces it, so
                // the AdMob view must already be set.
                m_ivengoAdView.setVisibility(View.GONE);
                AdData.getInstance().loadAdmobAdView(activity);
            }
            
            @Override
            public void onAdViewDidFinishAd(com.ivengo.ads.AdView adView)
            {
                if (m_removeAdButton != null)
                {
                    m_removeAdButton.setVisibility(View.GONE);
                }
                
                internalLoadIvengoAdView(activity);
            }
            
            @Override
            public void onAdViewWillLeaveApplicationWithUrl(com.ivengo.ads.AdView adView, URL url)
            {
            }
            
            @Override
            public void onAdViewWillReturnToApplication(com.ivengo.ads.AdView adView)
            {
            }
        }); 
        
        internalLoadIvengoAdView(activity);
    }
    
    /**
     * Any exception while reading the location, such as a missing fix, is swallowed, and the
     * request goes out without coordinates. The accuracy is rounded to a whole number, so 12.6
     * becomes 13.
     */
    protected Request createIvengoRequest(Context context)
    {
        Request request = new Request();
        try
        {
            Location location = Protect.getInstance().getLocation();
            request.setLatitude(location.getLatitude());
            request.setLongitude(location.getLongitude());
            request.setAccurancy(Math.round(location.getAccuracy()));
        }
        catch (Exception e)
        {
        }
        return request;
    }
    
    /**
     * Views that were never set are skipped. The wanted-button flag is left unchanged, so a banner
     * shown later can make the button visible again.
     */
    public void disableAd()
    {
        if (m_adMobAdView != null)
        {
            m_adMobAdView.setVisibility(View.GONE);
        }
        
        if (m_ivengoAdView != null)
        {
            m_ivengoAdView.setVisibility(View.GONE);            
        }   
        
        if (m_removeAdButton != null)
        {
            m_removeAdButton.setVisibility(View.GONE);
        }
    }
    
    public void setRemoveAdButton(Button button)
    {
        m_removeAdButton = button;
    }
    
    /**
     * The wish is always stored. The button is forced hidden only when both banner views exist and
     * neither is visible. For example, a hidden AdMob view with no Ivengo view still shows the
     * button. When updateButton is false, only the flag changes.
     */
    public void setRemoveAdButtonVisible(boolean visible, boolean updateButton)
    {
        m_removeAdButtonVisible = visible;                
        
        if (visible)
        {
            boolean noAd = m_adMobAdView != null && m_adMobAdView.getVisibility() != View.VISIBLE; 
            noAd = noAd && m_ivengoAdView != null && m_ivengoAdView.getVisibility() != View.VISIBLE;
            
            if (noAd)
            {
                visible = false;
            }
        }

        if (updateButton && m_removeAdButton != null)
        {
            m_removeAdButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * After the first start, the view is made visible at once, and the button is updated only when
     * the view was hidden. On the first start, the flag is cleared and the reveal waits on a
     * background thread, then runs in onPostExecute.
     */
    public void onAdmobAdLoaded()
    {
        if (!m_isFirstStart)
        {
            if (AdData.getInstance().getAdmobAdView().getVisibility() != View.VISIBLE)
            {
                if (m_removeAdButton != null)
                {
                    m_removeAdButton.setVisibility(m_removeAdButtonVisible ? View.VISIBLE : View.GONE);
                }

                AdData.getInstance().getAdmobAdView().setVisibility(View.VISIBLE);
            }

            return;
        }        

        m_isFirstStart = false;
        
        // on first start the banner is shown after a random delay of up to 5 seconds
        (new AsyncTask<Void, Void, Void>()
        {                
            @Override
            protected Void doInBackground(Void... params)
            {
                try
                {
                    // Math.random() returns a value from 0 up to but not including 1, so the sleep
                    // lasts 0 to under 5000 ms; for example, 0.4 gives 2000 ms. An interrupt only
                    // ends the wait early.
                    Thread.sleep((long)(Math.random() * 5 * 1000));
                }
                catch (InterruptedException e)
                {
                }
                
                return null;
            }
            @Override
            protected void onPostExecute(Void result) 
            {
                if (m_removeAdButton != null)
                {
                    m_removeAdButton.setVisibility(m_removeAdButtonVisible ? View.VISIBLE : View.GONE);
                }

                AdData.getInstance().getAdmobAdView().setVisibility(View.VISIBLE);               
            };                
        }).execute();  
    }
    
    /**
     * Also clears the wanted flag, so later banner shows keep the button hidden until
     * setRemoveAdButtonVisible(true) is called.
     */
    public void onAdmobAdFailedToLoad()
    {
        if (m_removeAdButton != null)
        {
            m_removeAdButton.setVisibility(View.GONE);      
        }
        m_removeAdButtonVisible = false;
        
        AdData.getInstance().getAdmobAdView().setVisibility(View.GONE);
    }
    
    /**
     * When a button is attached, this reports its actual visibility; otherwise it returns the
     * stored wish.
     */
    public boolean getRemoveAdButtonVisible()
    {
        if (m_removeAdButton != null)
        {
            return m_removeAdButton.getVisibility() == View.VISIBLE;
        }
        
        return m_removeAdButtonVisible; 
    }
    
    /**
     * Nothing is shown when the purchase is confirmed or when Logic declines. A ready Ivengo
     * interstitial wins over a loaded AdMob one. Any exception, including NoInternetException from
     * the purchase check, is swallowed and no ad is shown.
     */
    public void showInterstitial(Activity activity)    
    {
        try 
        {
            boolean purchased = Protect.getInstance().isPurchased(activity);   
            if (purchased)
            {
                return;
            }   
        
            if (!Logic.getInstance().needShowInterstitialAds(activity))
            {
                return;
            }
            
            if (m_ivengoInterstitialAd != null && m_ivengoInterstitialAd.isReady())
            {
                Utils.trackScreen(activity, "IvengoExitAd");
                m_ivengoInterstitialAd.showFromActivity(activity);   
            }
            else if (m_adMobInterstitialAd != null)
            {
                Utils.trackScreen(activity, "AdmobExitAd");
                m_adMobInterstitialAd.show(activity);
            }
        } 
        catch (Exception e) 
        {
        }
    }    
    
    public void setFirstStart()
    {
        this.m_isFirstStart = true;
    }
}
