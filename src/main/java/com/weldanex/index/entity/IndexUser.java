/*
 * Holds a user profile row of index_users. Callers identify the user by the string code, and the
 * table keys the row by the generated numeric id. The row also carries personal details (name,
 * gender code, birth date, phone, address, card number) and two free extension columns. The birth
 * date is a LocalDate with no time part, unlike the LocalDateTime timestamps. Deletion is a plain
 * flag without @TableLogic, and the timestamps are left to MyBatis-Plus fill.
 */
package com.weldanex.index.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * 用户档案
 * 映射数据库表 {@code index_users}
 */
@TableName("index_users")
public class IndexUser {

    /** 主键：ASSIGN_ID（雪花算法） */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    /** 用户编码（患者 ID / 工号，即请求头 X-User-Id） */
    private String code;

    /** 姓名 */
    private String name;

    /** 性别编码 */
    private String gender;

    /** 出生日期 */
    private LocalDate birthDate;

    /** 手机号 */
    private String phone;

    /** 地址 */
    private String address;

    /** 电子健康卡号 */
    private String ecardId;

    /** 扩展字段 1（签名人职称） */
    private String ext1;

    /** 扩展字段 2（患者 ID） */
    private String ext2;

    /** 删除标记：0-正常，1-已删除 */
    private Integer deleted;

    /** 创建时间，插入时自动填充 */
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    /** 更新时间，插入和更新时自动填充 */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    /**
     * A String, unlike the Long id, so lookups by the request's user must compare against this
     * column, not id. A numeric-looking code such as 00123 keeps its leading zeros.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public LocalDate getBirthDate() {
        return birthDate;
    }

    /**
     * LocalDate carries no time zone or time of day. It maps to a SQL DATE, so the stored day does
     * not shift across midnight.
     */
    public void setBirthDate(LocalDate birthDate) {
        this.birthDate = birthDate;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getEcardId() {
        return ecardId;
    }

    public void setEcardId(String ecardId) {
        this.ecardId = ecardId;
    }

    public String getExt1() {
        return ext1;
    }

    public void setExt1(String ext1) {
        this.ext1 = ext1;
    }

    public String getExt2() {
        return ext2;
    }

    /**
     * ext1 and ext2 are untyped strings. Nothing here ties ext2 to code, so the two can differ.
     */
    public void setExt2(String ext2) {
        this.ext2 = ext2;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public LocalDateTime getCreateTime() {
        return createTime;
    }

    public void setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
    }

    public LocalDateTime getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(LocalDateTime updateTime) {
        this.updateTime = updateTime;
    }
}
