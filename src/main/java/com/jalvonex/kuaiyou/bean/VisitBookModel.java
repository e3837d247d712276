/*
 * Holds book listing fields as public strings with no behaviour; even values that look numeric,
 * such as position, gradescore and totalpart, are strings.
 */
package com.jalvonex.kuaiyou.bean;

public class VisitBookModel {

    public String key_name;

    public String book_author;
    public String position;
    public String book_id;
    public String firstLetter;
    public String subject_name;
    public String coverurl;
    public String gradescore;
    public String book_name;
    public String totalpart;
    public String progresstype;
    public String subjectid;

}
