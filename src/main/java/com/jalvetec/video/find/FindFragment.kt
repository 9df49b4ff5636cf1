/*
 * Declares FindFragment, an empty class with no body or members.
 */
package com.jalvetec.video.find

class FindFragment
