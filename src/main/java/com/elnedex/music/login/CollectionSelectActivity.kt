/*
 * Lists the collections found in the app configuration so the user can pick one. On start it shows
 * a loading dialog and checks connectivity. When online, it fetches the configuration only if none
 * is cached, builds one row per configuration entry sorted by display name, and ends the list with
 * a footer row. Picking a row records its display name in Config, creates the user's account on a
 * background coroutine and, on success, opens MainActivity. When offline, a warning dialog that
 * cannot be cancelled is shown instead.
 */
package com.elnedex.music.login

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityCollectionSelectBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.CollectionSelectRow
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.LoadingDialog
import com.elnedex.music.helper.Network
import com.elnedex.music.helper.RowType
import com.elnedex.music.helper.User
import com.elnedex.music.helper.addDivider
import com.elnedex.music.helper.asString
import com.elnedex.music.main.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Displays all collections from the app configuration.
 *
 */
class CollectionSelectActivity : BaseActivity() {
    private lateinit var binding: ActivityCollectionSelectBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCollectionSelectBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val loadingDialog = LoadingDialog(this)
        loadingDialog.showLoadingDialog("Loading...")


        // Launched on the main dispatcher, so the adapter and the dialogs below are set up on the
        // UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            // Checks if user has accessible internet
            val networkOnline = Network.onlineCheck(this@CollectionSelectActivity,false)

            if (networkOnline){
                // Retrieves all app configuration data
                if (Config.allConfigs.isEmpty()) Config.getAppConfig(this@CollectionSelectActivity)

                // Composes data for each collection from the app configuration data for recycler view
                val collectionSelectList = mutableListOf<CollectionSelectRow>()
                // Each configuration entry becomes one image row from its display_name and
                // table_prefix values. The footer is appended only after sorting, so it stays
                // last.
                Config.allConfigs.forEach { config ->
                    collectionSelectList.add(CollectionSelectRow(RowType.IMAGE_CELL,config["display_name"].asString(),config["table_prefix"].asString()))
                }
                // Sorts the collections alphabetically by display name
                collectionSelectList.sortBy { it.displayName }
                // Footer row at the end of the list
                collectionSelectList.add(CollectionSelectRow(RowType.FOOTER))

                with(binding.rvCollectionSelect){
                    layoutManager = LinearLayoutManager(this@CollectionSelectActivity)
                    addDivider(this)
                    adapter = CollectionSelectAdapter(collectionSelectList,object : CollectionSelectListener{
                        override fun itemSelected(item: CollectionSelectRow) {
                            // Stores the display name of the collection for use
                            Config.displayName = item.displayName

                            // Account creation runs on the IO dispatcher. When it returns false
                            // nothing else happens, and the user stays on this list.
                            CoroutineScope(Dispatchers.IO).launch {
                                // New account setup
                                val accountCreated = User.createAccount(this@CollectionSelectActivity)

                                if (accountCreated){
                                    // If the account is created send the user to the main activity
                                    val intent = Intent(this@CollectionSelectActivity, MainActivity::class.java)
                                    // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in
                                    // the task and closes the activities above it instead of
                                    // stacking a new copy. The request extra 2027 and the icon
                                    // name travel with it.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                    intent.putExtra("request",2027)
                                    intent.putExtra("icon_name",item.iconName)
                                    startActivity(intent)
                                }
                            }
                        }
                    })
                }
                // Dismissed only after the adapter is attached, so the loading dialog covers the
                // config fetch and the list setup.
                loadingDialog.dismissDialog()
            }else{
                // Creates warning dialog if internet is not available
                MaterialAlertDialogBuilder(this@CollectionSelectActivity,R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog).apply {
                    setTitle(getText(R.string.offline_collection_select_title))
                    setMessage(getText(R.string.offline_collection_select_message))
                    setCancelable(false)
                    create().show()
                    // The loading dialog closes once the warning is up. Because
                    // setCancelable(false) is set, a back press or an outside tap cannot dismiss
                    // the warning.
                    loadingDialog.dismissDialog()
                }
            }
        }
    }
}
