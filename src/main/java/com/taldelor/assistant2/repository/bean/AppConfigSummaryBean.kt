/*
 * Models the app configuration summary response: a total count, a success flag and a value holding
 * a list of watermark settings. Each of the three nested levels has a companion objectFromData
 * pair: one parses a whole JSON string with Gson, the other first reads one key out of an outer
 * JSONObject and parses that text. Parsing can start at any level, and dataToJson turns the top
 * object back into JSON.
 */
package com.taldelor.assistant2.repository.bean

import com.google.gson.Gson

import org.json.JSONException
import org.json.JSONObject

class AppConfigSummaryBean {

    var totalElements = 0
    var value: ValueBean? = null
    var success = false

    class ValueBean {

        /**
         * Private with explicit accessors; Gson still reads and writes the field directly by
         * reflection.
         */
        private var watermarkConfigList: List<WatermarkConfigListBean>? = null

        fun getWatermarkConfigList(): List<WatermarkConfigListBean>? {
            return watermarkConfigList
        }

        fun setWatermarkConfigList(watermarkConfigList: List<WatermarkConfigListBean>?) {
            this.watermarkConfigList = watermarkConfigList
        }
        class WatermarkConfigListBean {

            var setText: String? = null
            var setValue: String? = null
            var setGroup: String? = null
            var setKey: String? = null
            /**
             * Gson builds these classes through their no-arg constructors, so keys missing from
             * the JSON keep the defaults 0 or null.
             */
            var setType: Int = 0
            var status: Int = 0
            var tenantId: String? = null

            companion object {


                fun objectFromData(str: String): WatermarkConfigListBean {

                    return Gson().fromJson(str, WatermarkConfigListBean::class.java)
                }

                /**
                 * Same key lookup as the outer class's two-argument objectFromData, scoped to a
                 * single watermark entry.
                 */
                fun objectFromData(str: String, key: String): WatermarkConfigListBean? {

                    try {
                        val jsonObject = JSONObject(str)

                        // With str {"data":{"status":1}} and key "data", getString gives the
                        // nested object's text and status becomes 1; a missing key throws
                        // JSONException and the method returns null.
                        return Gson().fromJson(jsonObject.getString(key), WatermarkConfigListBean::class.java)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    return null
                }
            }
        }
        companion object {


            fun objectFromData(str: String): ValueBean {

                return Gson().fromJson(str, ValueBean::class.java)
            }

            fun objectFromData(str: String, key: String): ValueBean? {

                try {
                    val jsonObject = JSONObject(str)

                    return Gson().fromJson(jsonObject.getString(key), ValueBean::class.java)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                return null
            }
        }
    }

    companion object {


        fun objectFromData(str: String): AppConfigSummaryBean {

            return Gson().fromJson(str, AppConfigSummaryBean::class.java)
        }

        /**
         * Returns null when str is not a JSON object or lacks key, because only JSONException is
         * caught.
         */
        fun objectFromData(str: String, key: String): AppConfigSummaryBean? {

            try {
                val jsonObject = JSONObject(str)

                return Gson().fromJson(jsonObject.getString(key), AppConfigSummaryBean::class.java)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return null
        }
    }


    /**
     * Serialises with the declared class, so the output has totalElements, value and success in
     * Gson's field form.
     */
    fun dataToJson():String{
        return Gson().toJson(this,AppConfigSummaryBean::class.java)
    }
}
