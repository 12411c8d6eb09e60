/*
 * Lets the user set who an item is loaned to by typing a name, tapping a device contact, or
 * marking it returned. The field to edit arrives as a serialized FieldItem extra, and its current
 * value prefills the text box. Contacts are read into listItems once READ_CONTACTS is granted,
 * either at start or in the permission callback. The adapter shares that list. Each exit except
 * settings sets the same result intent through onFinished before finishing.
 */
package com.elnedex.music.infoeditviews

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.Settings
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityLoanedToBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.addDivider
import com.elnedex.music.helper.asString
import com.elnedex.music.helper.workingItem

class LoanedToActivity : BaseActivity() {
    private lateinit var binding : ActivityLoanedToBinding
    var fieldItem = FieldItem()
    private var listItems = arrayListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoanedToBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing fieldItem extra makes this cast throw, so callers must pass it.
        fieldItem = intent.extras?.getSerializable("fieldItem") as FieldItem
        setupToolbar(toolbarId =  R.id.tb_loaned_to, mainTitle = fieldItem.fieldName)

        binding.etLoanedToName.setText(workingItem[fieldItem.columnName].asString())

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult under the same request code 1001.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CONTACTS), 1001)
        } else {
            // permission granted
            binding.enableContactsView.visibility = View.GONE
            // Contacts are loaded before the adapter is created below, so this path needs no
            // change notification.
            getContacts()
        }

        val linearLayoutManager = LinearLayoutManager(this)
        binding.recyclerView.layoutManager = linearLayoutManager
        binding.recyclerView.adapter = LoanedToAdapter(listItems, object : LoanedToTouchListener {
            override fun itemSelected(name: String) {
                onFinished(name)
                finish()
            }
        })
        binding.recyclerView.addDivider()

        binding.btnLoanedToReturned.setOnClickListener { returnSelected() }

        binding.btnLoanedToSettings.setOnClickListener {
            openSettings()
        }
    }

    override fun onBackPressed() {
        // setResult has to run before super finishes the activity, or the typed name is not
        // delivered.
        onFinished(binding.etLoanedToName.text.toString())
        super.onBackPressed()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Callback from requestPermissions call
        if (requestCode == 1001) {
            // grantResults can be empty when the request is interrupted, and that case counts as
            // rejected here.
            if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // granted
                binding.enableContactsView.visibility = View.GONE
                getContacts()
                // getContacts filled the shared list after the adapter was built, so the whole
                // list is redrawn.
                binding.recyclerView.adapter!!.notifyDataSetChanged()
            } else {
                // rejected
                binding.enableContactsView.visibility = View.VISIBLE
            }
        }
    }

    private fun getContacts() {
        // All contacts are requested with no projection, filter or order; the !! throws if the
        // resolver returns no cursor.
        val cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null,null, null, null)!!
        while (cursor.moveToNext()) {
            val name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))

            listItems.add(name)
        }
        cursor.close()
        // Sorting uses plain String order, which is case-sensitive: "Zoe" comes before "adam".
        listItems.sort()
    }

    private fun openSettings() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.addCategory(Intent.CATEGORY_DEFAULT)

        intent.data = Uri.parse("package:" + applicationContext.packageName)

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        startActivity(intent)
        // The activity finishes without calling onFinished, so no result intent is set on this
        // path.
        finish()
    }

    private fun returnSelected() {
        // returns empty string
        onFinished("")
        finish()
    }

    fun onFinished(value: String) {
        val data = Intent()
        data.putExtra("data", value)
        data.putExtra("fieldItem", fieldItem)
        data.putExtra("request", 2036)
        setResult(RESULT_OK, data)
    }
}
