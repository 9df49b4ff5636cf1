package com.jalvetec.business.data

/**
 * One sensitive-word hit: the words found in one piece of text.
 */
class WordItemData(var words: ArrayList<String> = arrayListOf())
