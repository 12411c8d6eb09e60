/*
 * Lets the user edit one person's first, middle and last name and hands the result back to the
 * calling screen. onCreate reads a "new_person" flag and a JSON "person" object from the launching
 * intent into a mutable map, then fills the three fields from it. onPrepareOptionsMenu labels the
 * save item from the flag. onOptionsItemSelected validates the input, writes the fields back into
 * the same map and returns it as JSON with RESULT_OK. Keys in the map other than first, middle and
 * last are carried through unchanged.
 */
package com.elnedex.music.infoeditviews.multinamesearch

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityEditPersonNameBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.asString

/**
 * Edits the value of a single name from a filled Multi Name Field or Adds a new name to the field if a new member is to be added to a collection of names
 */
class EditPersonNameActivity : BaseActivity() {
    private lateinit var binding :ActivityEditPersonNameBinding
    /**
     * Sets both the menu label and the request code in the result; it is false when the extra is
     * absent.
     */
    private var newPerson = false
    private var person = mutableMapOf<String,Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditPersonNameBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar(R.id.tb_edit_person,getString(R.string.toolbar_edit_person))

        newPerson = intent.extras?.getBoolean("new_person",false) ?: false
        val personString = intent.extras?.getString("person","") ?: ""
        val mapType = object  : TypeReference<MutableMap<String,Any>>(){}
        // The "person" extra must hold a JSON object for it to parse into this map.
        person = ObjectMapper().readValue(personString,mapType)

        binding.firstNameEditText.setText(person["first"].asString())
        binding.middleNameEditText.setText(person["middle"].asString())
        binding.lastNameEditText.setText(person["last"].asString())
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.edit_person_name_menu,menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Runs after onCreate has set newPerson, so the label reflects the launch extra.
        menu!!.findItem(R.id.btn_save_add).title = if(newPerson){
            "Add"
        }else{
            "Save"
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // A first name of only whitespace counts as blank. The activity then stays open with the
        // field error shown and returns nothing.
        if (binding.firstNameEditText.text.toString().isBlank()){
            binding.firstNameEditText.error = "First Name must be filled in"
        }else{
            person["first"] = binding.firstNameEditText.text.toString()
            // Middle and last names may be empty; they are stored as empty strings rather than
            // removed from the map.
            person["middle"] = binding.middleNameEditText.text.toString()
            person["last"] = binding.lastNameEditText.text.toString()
            val intent = Intent()
            intent.putExtra("data",ObjectMapper().writeValueAsString(person))
            // The caller tells an add from an edit by this extra: 2045 for a new person, 2044 for
            // an edited one.
            if (newPerson){
                intent.putExtra("request",2045)
            }else{
                intent.putExtra("request",2044)
            }
            setResult(Activity.RESULT_OK,intent)
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
