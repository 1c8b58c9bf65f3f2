/*
 * Serializes an Order into a JSON request, posts it over HTTP and, for the primary endpoint, reads
 * the JSON reply. Both public methods go through the private sendOrder(Order, String), which
 * builds the body with createRequest, requires status 200 and returns the raw response text. Only
 * sendOrder(Order) parses that text, and on success it stores the server message on the order.
 * createRequest copies a non-null result into the request, so a send after a successful sendOrder
 * carries that message along.
 */
package ru.ellenor.caloriecounter.shop.transport;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ellenor.caloriecounter.shop.model.BasketItem;
import ru.ellenor.caloriecounter.shop.model.Offer;
import ru.ellenor.caloriecounter.shop.model.Order;
import ru.ellenor.caloriecounter.utils.Utils;

public class OrderSender {

    private static final String SEND_ORDER_URL = "https://shop.example/api/v1/createOrder/?p=partner&sign=YOUR_SIGN_HERE";
    private static final String SEND_ORDER_URL_DOUBLE = "https://order-mirror.example/api/order";

    /**
     * Fails with an IOException holding the server's message unless "result" equals "0". getString
     * throws JSONException if either key is missing.
     */
    public void sendOrder(Order order) throws Exception {
        String responseBody = sendOrder(order, SEND_ORDER_URL);

        JSONObject responseObject = new JSONObject(responseBody);

        String resultMessage = responseObject.getString("resultMessage");
        String result = responseObject.getString("result");

        Log.i("OrderSender", "resultMessage: " + resultMessage);

        if (!"0".equals(result)) {
            throw new IOException(resultMessage);
        }

        // Reached only on success, so a failed send leaves the order's earlier result as it was.
        order.setResult(resultMessage);
    }

    /**
     * Posts the same order to the second URL and ignores the response body, so only transport
     * errors or a non-200 status surface here.
     */
    public void sendOrderDuble(Order order) throws Exception {
        sendOrder(order, SEND_ORDER_URL_DOUBLE);
    }

    private String sendOrder(Order order, String url) throws Exception {
        Log.i("OrderSender", "Sending order to url: " + url);

        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("Content-type", "text/plain;charset=UTF-8");

        JSONObject requestObject = createRequest(order);
        Log.i("OrderSender", "request: " + Utils.toUnicode(requestObject.toString()));

        // The same toUnicode form that was logged is sent, encoded as UTF-8 to match the declared
        // charset.
        httpPost.setEntity(new StringEntity(Utils.toUnicode(requestObject.toString()), "UTF-8"));

        // A new client is made for each call, and the finally block shuts its connection manager
        // down whether execute succeeds or throws.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpResponse httpResponse = httpClient.execute(httpPost);

            // Any status other than exactly 200, including other 2xx codes, becomes an IOException
            // whose message is the status line.
            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                throw new IOException(httpResponse.getStatusLine().toString());
            }

            InputStream content = httpResponse.getEntity().getContent();

            String responseBody = Utils.streamToString(content);

            Log.i("OrderSender", "response: " + responseBody);

            return responseBody;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    private JSONObject createRequest(Order order) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("last_name", order.getUserInfo().getLastName());
        request.put("name", order.getUserInfo().getName());
        request.put("email", order.getUserInfo().getEmail());
        request.put("phone", order.getUserInfo().getPhone());
        // While the order holds no result, the key is left out rather than sent as null.
        if (order.getResult() != null) {
            request.put("result", order.getResult());
        }
        request.put("pay_system", order.getPaySystem().toRequestValue());
        request.put("delivery", order.getDelivery().toRequestValue());

        JSONObject addressJson = new JSONObject();
        addressJson.put("country", order.getUserInfo().getAddress().getCountry());
        addressJson.put("locality", order.getUserInfo().getAddress().getLocality());
        addressJson.put("index", order.getUserInfo().getAddress().getIndex());
        addressJson.put("street", order.getUserInfo().getAddress().getStreet());
        addressJson.put("house", order.getUserInfo().getAddress().getHouse());
        addressJson.put("building", order.getUserInfo().getAddress().getBuilding());
        addressJson.put("apartment", order.getUserInfo().getAddress().getApartment());
        addressJson.put("metro", order.getUserInfo().getAddress().getMetro());

        request.put("address", addressJson);

        JSONArray productsArray = new JSONArray();

        for (BasketItem basketItem : order.getBasketItems()) {
            JSONObject productJson = new JSONObject();

            // Items whose offer id does not resolve are skipped, so the product array can be
            // shorter than the basket. For example, a three-item basket with one unknown id sends
            // two products. The price comes from the looked-up offer, not from the basket item.
            Offer offer = Offer.getOfferById(basketItem.getOfferId());
            if (offer == null) {
                continue;
            }

            productJson.put("product_id", basketItem.getOfferId());
            productJson.put("quantity", basketItem.getCount());
            productJson.put("price", offer.getPrice());

            productsArray.put(productJson);
        }

        request.put("product", productsArray);

        return request;
    }

}
