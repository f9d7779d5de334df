package com.weldanex.index.dto;

/**
 * 签名检索命中项（也用于待签名列表）。
 */
public class SignatureHitVO {
}
